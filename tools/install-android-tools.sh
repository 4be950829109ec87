#!/bin/sh
# Installs what the Maven build needs besides Java 17 and Maven: Debian's aapt (Android Asset
# Packaging Tool) and the API-29 framework resources that aapt links against. python3 is
# assumed to be there (it is on the Debian 12 images).  Idempotent; run as root (CI: before mvn).
set -e
if command -v aapt >/dev/null 2>&1 && [ -f /usr/share/android-framework-res/framework-res.apk ]; then
    exit 0
fi
apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends aapt android-framework-res
