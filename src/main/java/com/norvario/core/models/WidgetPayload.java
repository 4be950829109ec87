/*
 * Declares the one accessor that widget payload classes expose for their per-language overrides.
 */
package com.norvario.core.models;

import java.util.Map;

/**
 * A widget's payload model. The translation map is keyed by language code; each value is a payload
 * of the same class whose non-empty fields replace the payload's own.
 */
public interface WidgetPayload {
    Map<String, Object> getTranslationObject();
}
