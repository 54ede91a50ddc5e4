/*
 * Builds the root screen: a bottom bar of six tabs and the screen chosen for the selected tab, all
 * inside a theme built from the stored palette. Changing the theme saves the key, updates the
 * palette variables and changes the key of the whole tree, so every composable is built again with
 * the new colors. The tab index and the open profile section survive configuration changes. The
 * nutrition screen re-reads the active profile when PlanBus.version changes. The profile screen
 * shows a hub until a section is picked.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The title is both the bar label and the key that UsnApp matches to pick a screen.
 */
private data class TabDef(val title: String, val icon: ImageVector)

// Вкладки нижней панели, по порядку.
private val TABS = listOf(
    TabDef("Сегодня", Icons.Filled.Home),
    TabDef("Неделя", Icons.Filled.DateRange),
    TabDef("Питание", Icons.Filled.ShoppingCart),
    TabDef("Добавки", Icons.Filled.AddCircle),
    TabDef("Аналитика", Icons.Filled.Favorite),
    TabDef("Профиль", Icons.Filled.Person),
)

/** Корневой экран: палитра из ThemeStore и нижняя панель вкладок. */
@Composable
fun UsnApp() {
    val context = LocalContext.current
    /**
     * applyPalette runs once, when the state is created, so the palette is set before appColors
     * reads it. This is plain remember, so after recreation the key is read again from ThemeStore.
     */
    val themeKey = remember { mutableStateOf(ThemeStore.load(context).also { applyPalette(it) }) }
    /**
     * Index into TABS, starting at 0 ("Сегодня").
     */
    val tab = rememberSaveable { mutableIntStateOf(0) }
    /**
     * An empty string means the profile hub; it is kept here so the open section survives
     * switching tabs.
     */
    val section = rememberSaveable { mutableStateOf("") }
    /**
     * Order matters: persist, update the palette variables, then change the key state that
     * triggers the rebuild.
     */
    val onTheme: (String) -> Unit = { k -> ThemeStore.save(context, k); applyPalette(k); themeKey.value = k }
    // Цвета — обычные переменные, не состояние: при смене палитры всё дерево строится заново.
    key(themeKey.value) {
        // appColors reads the palette variables set by applyPalette at the time of the rebuild.
        MaterialTheme(colorScheme = appColors()) {
            Scaffold(
                containerColor = Bg,
                bottomBar = {
                    NavigationBar(containerColor = Surf1) {
                        // The index i from TABS order is the value stored in tab.
                        TABS.forEachIndexed { i, t ->
                            NavigationBarItem(
                                selected = tab.intValue == i, onClick = { tab.intValue = i },
                                icon = { Icon(t.icon, t.title) }, label = { Text(t.title, fontSize = 9.sp, maxLines = 1) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = OnAccent, indicatorColor = Green,
                                    selectedTextColor = TextHi, unselectedIconColor = TextLo, unselectedTextColor = TextLo,
                                ),
                            )
                        }
                    }
                },
            ) { pad ->
                Box(Modifier.padding(pad).fillMaxSize()) {
                    // Dispatch is by title text, so renaming a title in TABS without changing the
                    // matching branch here leaves that tab's box empty.
                    when (TABS[tab.intValue].title) {
                        "Сегодня" -> TodayScreen(context)
                        "Неделя" -> WeekScreen(context)
                        "Питание" -> NutritionScreen(context)
                        "Добавки" -> SuppScreen(context)
                        "Аналитика" -> AnalyticsScreen(context)
                        "Профиль" -> ProfileScreen(context, section, themeKey.value, onTheme)
                    }
                }
            }
        }
    }
}

@Composable
private fun NutritionScreen(context: Context) {
    // Keyed on PlanBus.version: a new version re-reads the active profile. Otherwise the header
    // item can update profileState directly.
    val profileState = remember(PlanBus.version) { mutableStateOf(ProfileStore.active(context)) }
    val t = Personalize.nutrition(profileState.value)
    val styles = Program.dietStyles
    // An unknown or unset dietStyle falls back to the first style.
    val style = styles.firstOrNull { it.key == profileState.value.dietStyle } ?: styles.first()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp)) {
        item { NutritionHeaderItem(context, t, profileState, styles, style) }
        // Each meal entry is destructured into a title and a body for a NoteCard.
        items(style.meals) { (title, body) -> NoteCard(title, body) }
        item { SectionTitle("Общие правила") }
        items(Program.nutrition) { (title, body) -> NoteCard(title, body) }
    }
}

@Composable
private fun ProfileScreen(context: Context, section: MutableState<String>, themeKey: String, onTheme: (String) -> Unit) {
    // Both states are passed to child items, which can change the profile list or the active id.
    val profiles = remember { mutableStateOf(ProfileStore.all(context)) }
    val activeId = remember { mutableStateOf(ProfileStore.activeId(context)) }
    // If activeId is not in the list, the profile comes from ProfileStore.active instead.
    val active = profiles.value.firstOrNull { it.id == activeId.value } ?: ProfileStore.active(context)
    // Поля формы «О себе» перечитываются при смене профиля.
    fun field(v: String) = mutableStateOf(v)
    // remember(active) rebuilds these form fields whenever the active profile value changes,
    // discarding unsaved edits. Numbers are held as text for editing.
    val name = remember(active) { field(active.name) }; val goal = remember(active) { field(active.goal) }
    val sex = remember(active) { field(active.sex) }; val age = remember(active) { field(active.age.toString()) }
    val height = remember(active) { field(active.heightCm.toString()) }
    val weight = remember(active) { field(active.weightKg.toString()) }
    val exp = remember(active) { field(active.experience) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp)) {
        // Called directly in the list builder, not inside item.
        ProfileScreenItem(context, profiles, activeId)
        item { ProfileHeaderItem(active)(this) }
        // With no section chosen, only the header and the hub are shown, and the early return
        // skips the back button and the section content.
        if (section.value.isEmpty()) { item { ProfileHubItem(section)(this) }; return@LazyColumn }
        // Clearing section goes back to the hub.
        item { TextButton(onClick = { section.value = "" }) { Text("‹ Профиль", color = Amber) } }
        // A section name with no branch shows only the header and the back button.
        when (section.value) {
            "О себе" -> {
                item { ProfileScreenItemContent(name, goal, sex, age, height, weight, exp)(this) }
                item { with(ProfileButtonsItem(context, active, name, sex, age, height, weight, exp, goal, profiles, activeId)) { Content() } }
            }
            "Расписание" -> {
                item { with(ProfileWorkdayItem(activeId, context)) { Content() } }
                item { ProfileScheduleItem(activeId, context) }
            }
            "Наряды" -> item { ProfileDutyItem(activeId, context)(this) }
            "Снаряжение" -> item { with(ProfileEquipmentItem(activeId, context)) { invoke() } }
            "Жим" -> item { ProfileScreenBenchItem(context, activeId) }
            "Погода" -> item { ProfileWeatherItem(context, activeId) }
            "Оформление" -> item { ProfileThemeItem(onTheme, themeKey) }
            "Сервер" -> item { ProfileServerItem(context, profiles, activeId, onTheme) }
        }
    }
}

// Карточка «заголовок — текст» для справочных списков.
@Composable
fun NoteCard(title: String, body: String) {
    // The bottom padding comes before the background, so it adds a gap outside the card; the later
    // 12dp padding sits inside the rounded background.
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp).background(Surf1, RoundedCornerShape(14.dp)).padding(12.dp)) {
        Text(title, color = Amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(body, color = TextHi, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    }
}
