/*
 * Carries a profile's new name and avatar URL, keyed by user and profile id.
 */
package com.example.koiflix

data class EditProfileRequest(val userId: Int, val profileId: Int, val profileName: String, val avatarUrl: String)
