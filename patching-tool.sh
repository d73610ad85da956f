#!/bin/bash
# Starts the patching tool from the build (mvn package) in the current directory,
# where the profiles (<profile>.properties) are.
home=$(cd "$(dirname "$0")" && pwd)
exec java -cp "$home/target/patching-tool.jar:$home/target/lib/*" com.liferay.tools.patching.Patcher "$@"
