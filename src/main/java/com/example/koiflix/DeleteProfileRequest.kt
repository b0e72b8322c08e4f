/*
 * Identifies a profile to delete by user id and profile id.
 */
package com.example.koiflix

data class DeleteProfileRequest(val userId: Int, val profileId: Int)
