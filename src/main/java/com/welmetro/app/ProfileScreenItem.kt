/*
 * Adds a "Профили" section to a lazy list: a header, then a horizontally scrolling row with one
 * avatar column per profile and a trailing "новый" button. Both states are read during composition
 * and handed to ActivateProfileAction and CreateProfileAction, whose results serve as click
 * handlers.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * An extension on LazyListScope, so it must be called inside a lazy list's content block.
 */
fun LazyListScope.ProfileScreenItem(
    context: Context,
    profiles: MutableState<List<Profile>>,
    activeId: MutableState<String>,
) {
    // All of the content goes into one item, so the header, row and bottom spacer scroll as a
    // single unit.
    item {
        Text("Профили", color = textHi, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        // horizontalScroll lets the row grow wider than the screen as profiles are added.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Reading profiles.value and activeId.value here means a change to either state
            // recomposes the row and moves the highlight.
            profiles.value.forEach { p ->
                val active = p.id == activeId.value
                // ActivateProfileAction runs during composition, and its return value is the click
                // handler.
                Column(modifier = Modifier.clickable(onClick = ActivateProfileAction(context, p, activeId)),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Avatar(p.name, 46.dp, 16.sp,
                        bg = if (active) green else surf2,
                        color = if (active) onAccent else textHi)
                    Spacer(Modifier.height(4.dp))
                    Text(p.name, color = if (active) textHi else textLo, fontSize = 11.sp, maxLines = 1)
                }
            }
            // The create button always follows the profiles, so it still shows when the list is
            // empty.
            Column(modifier = Modifier.clickable(onClick = CreateProfileAction(context, profiles, activeId)),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    modifier = Modifier
                        .size(46.dp).background(surf1, CircleShape)
                        .border(1.dp, amber, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Add, "новый профиль", tint = amber, modifier = Modifier.size(22.dp)) }
                Spacer(Modifier.height(4.dp)); Text("новый", color = amber, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(18.dp))
    }

}
