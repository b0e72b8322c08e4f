/*
 * Draws a five-tab bottom navigation bar that holds no state: the caller supplies selectedIndex
 * and gets the tapped position back through onItemSelected, so the highlight moves only when the
 * caller updates it. An index outside 0 to 4 highlights no tab.
 */
package com.example.koiflix

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun KoiflixBottomBar(
    selectedIndex: Int,
    onItemSelected: (Int) -> Unit
) {

    val surface = Color(0xFF1A1A1A) // gris oscuro
    val primary = Color(0xFFFF4D4D) // rojo KoiFlix
    // List order fixes the index sent to onItemSelected, so tapping Buscador reports 2.
    val items = listOf(
        NavItem.Inicio,
        NavItem.Animes,
        NavItem.Buscador,
        NavItem.MisListas,
        NavItem.Yo
    )

    NavigationBar(
        containerColor = surface,
        contentColor = Color.White
    ) {

        // Each tab gets primary-versus-gray colors, and with a transparent indicator, color alone
        // marks the selected tab.
        items.forEachIndexed { index, item ->
            NavigationBarItem(
                selected = selectedIndex == index,

                onClick = { onItemSelected(index) },

                icon = {
                    Icon(
                        imageVector = item.icon,
                        contentDescription = item.title
                    )
                },

                label = {
                    Text(item.title, fontSize = 10.sp)
                },

                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = primary,
                    selectedTextColor = primary,
                    indicatorColor = Color.Transparent,
                    unselectedIconColor = Color.Gray,
                    unselectedTextColor = Color.Gray
                )
            )
        }
    }
}
