#!/usr/bin/env bash
# Starts the app in its host, Robolectric: StartActivity through the real manifest and
# application; saves app/target/screens/start.png and prints the texts on screen.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/install-deps.sh
mvn -B -ntp verify -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
