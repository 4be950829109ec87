package com.norvario.core.features.local_event_log
