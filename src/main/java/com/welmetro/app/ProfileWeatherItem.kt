/*
 * Renders the weather part of the profile list, consisting of a help text, a city field with
 * quick-pick chips and two fallback key fields. Each field's state is remembered under activeId,
 * so a profile switch re-reads it from SettingsStore. The change and pick handlers are built from
 * the context and the same state object the field displays, so the field and its handler share one
 * value. The city and both keys are per-field values with no combined save step.
 */
package com.welmetro.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One item of the profile list: the city and the local fallback weather keys, each saved to
 * settings as soon as it is edited.
 */
@Composable
internal fun LazyItemScope.ProfileWeatherItem(
    context: Context,
    activeId: MutableState<String>
) {
SectionTitle("Погода")
    Text("Прогноз на неделю, кэш — запрос 1–2 раза в день. Источники по очереди: Яндекс (ключ) → Gismeteo (токен) → запасной OpenWeather (часто требует VPN). Яндекс и Gismeteo работают в РФ без VPN. Яндекс-ключ: yandex.ru/dev/weather → тариф «Тестовый». Gismeteo-токен: b2b@gismeteo.ru. Достаточно ОДНОГО из них.",
        color = TextLo, fontSize = 11.sp)
    Spacer(Modifier.height(10.dp))
    FieldLabel("Город")
    // Reloaded from settings whenever the active profile changes
    val cityState = remember(activeId.value) { mutableStateOf(SettingsStore.city(context)) }
    // Delegated reads mean the field and chip highlights always use the current state value.
    val city by cityState
    // Each keystroke is stored straight away, with no debounce, so an empty field is saved as an
    // empty city.
    OutlinedTextField(city, ProfileScreenCityChange(context, cityState),
        modifier = Modifier.fillMaxWidth(), placeholder = { Text("Москва") }, singleLine = true,
        shape = RoundedCornerShape(14.dp))
    Spacer(Modifier.height(6.dp))
    // Horizontal scroll lets the chip row run wider than the screen.
    Row(Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Only the first ten names become chips. A typed city outside them leaves every chip
        // unhighlighted.
        for (nm in RuCities.names.take(10))
            // A chip is highlighted only on an exact, case-sensitive string match with the city.
            Box(Modifier.background(if (city == nm) Green else Surf2, RoundedCornerShape(16.dp))
                .clickable(onClick = ProfileScreenCityPick(nm, context, cityState)).padding(horizontal = 10.dp, vertical = 6.dp)) {
                Text(nm, color = if (city == nm) OnAccent else TextHi, fontSize = 11.sp)
            }
    }
    // The hint text below depends on ConfigStore.has.
    Spacer(Modifier.height(10.dp))
    // ConfigStore.has changes only this hint. The fields below stay editable either way.
    Text(if (ConfigStore.has(context))
            "Ключи берутся С СЕРВЕРА. Поля ниже — локальный запас (если сервер недоступен)."
        else "Ключи задаются на сервере (Профиль → Сервер). Поля ниже — локальный запас.",
        color = TextLo, fontSize = 10.sp)
    Spacer(Modifier.height(8.dp))
    FieldLabel("Локальный ключ Яндекс.Погоды (запас)")
    // Keyed on the active profile like the city, so switching profiles shows that profile's stored
    // key.
    val yKeyState = remember(activeId.value) { mutableStateOf(SettingsStore.localYandexKey(context)) }
    val yKey by yKeyState
    // The handler gets yKeyState itself, the same object this field reads, not a copy of its
    // value.
    OutlinedTextField(yKey, ProfileScreenYandexKeyChange(context, yKeyState),
        modifier = Modifier.fillMaxWidth(), placeholder = { Text("API-ключ") }, singleLine = true,
        shape = RoundedCornerShape(14.dp))
    Spacer(Modifier.height(10.dp))
    FieldLabel("Локальный токен Gismeteo (запас)")
    // Remembered under activeId, the same as the city and the Yandex key.
    val gTokenState = remember(activeId.value) { mutableStateOf(SettingsStore.localGismeteoToken(context)) }
    val gToken by gTokenState
    OutlinedTextField(gToken, ProfileScreenGismeteoTokenChange(context, gTokenState),
        modifier = Modifier.fillMaxWidth(), placeholder = { Text("токен") }, singleLine = true,
        shape = RoundedCornerShape(14.dp))
    Spacer(Modifier.height(18.dp))
}
