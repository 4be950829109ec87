/*
 * Hands the list unchanged to cacheSexHealthInfo and returns when that call completes.
 */
package com.norvario.core.features.sex_health_quiz

suspend fun myInfoScreenCache3(cacheInfo: List<String>) { cacheSexHealthInfo(cacheInfo) }
