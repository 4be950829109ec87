/*
 * Four appearance choices: system, light, dark and auto.
 */
package com.norvario.core.features.weather

enum class AppearanceUnits {
    SYSTEM,
    LIGHT,
    DARK,
    AUTO
}
