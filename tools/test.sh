#!/usr/bin/env bash
# Builds the app and runs all its tests (Robolectric), from a clean checkout.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/install-deps.sh
mvn -B -ntp verify
