/*
 * Two suspend helpers write the sex-health quiz answers into TransactionCoordinator's cache under
 * one header, with the keys "info" and "quiz" keeping the two screen sets apart. Callers must be
 * in a coroutine. Each call moves to IO for the write and returns once it has finished.
 */
package com.norvario.core.features.sex_health_quiz

import com.norvario.core.base.coordinators.TransactionCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The cache header the sex-health quiz keeps its answers under. */
const val SEX_HEALTH_CACHE_HEADER = "Sex Health Quiz"

/**
 * Caches the answers of the my-info screens (one string per answer, in screen order),
 * replacing the ones cached before. The file write runs on the IO dispatcher.
 */
suspend fun cacheSexHealthInfo(cacheInfo: List<String>) {
    withContext(Dispatchers.IO) {
        // The answers are copied into a new ArrayList, so the list handed to the cache is not the
        // caller's own list object.
        TransactionCoordinator.getInstance().cache(SEX_HEALTH_CACHE_HEADER, "info", ArrayList(cacheInfo))
    }
}

/**
 * Caches the answers of the plan-visit screens (one string per answer, in screen order),
 * replacing the ones cached before. The file write runs on the IO dispatcher.
 */
suspend fun cacheSexHealthQuiz(cacheList: List<String>) {
    withContext(Dispatchers.IO) {
        TransactionCoordinator.getInstance().cache(SEX_HEALTH_CACHE_HEADER, "quiz", ArrayList(cacheList))
    }
}
