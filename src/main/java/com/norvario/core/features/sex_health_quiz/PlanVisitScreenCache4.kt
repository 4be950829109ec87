/*
 * Passes the list unchanged to cacheSexHealthQuiz and returns when that call completes.
 */
package com.norvario.core.features.sex_health_quiz

suspend fun planVisitScreenCache4(cacheList: List<String>) {
    cacheSexHealthQuiz(cacheList)
}
