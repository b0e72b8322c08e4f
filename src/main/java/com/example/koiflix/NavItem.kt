/*
 * Defines a fixed set of navigation destinations as singleton subclasses of a sealed class, each
 * pairing a display title with a Material icon; because the class is sealed, a when over NavItem
 * can be exhaustive without an else branch.
 */
package com.example.koiflix

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.ui.graphics.vector.ImageVector

sealed class NavItem(val title: String, val icon: ImageVector) {
    object Inicio : NavItem("Inicio", Icons.Filled.Home)
    object Animes : NavItem("Animes", Icons.Filled.Movie)
    object Buscador : NavItem("Buscador", Icons.Filled.Search)
    object MisListas : NavItem("Mis Listas", Icons.AutoMirrored.Filled.List)
    object Yo : NavItem("Yo", Icons.Filled.Person)
}
