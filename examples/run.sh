#!/usr/bin/env bash
# Runs the example agent after the build (mvn -B verify): examples/run.sh COMMAND [ARGS...]
set -euo pipefail
cd "$(dirname "$0")/.."
[ -s target/classpath.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
opens="--add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.nio=ALL-UNNAMED --add-opens=java.base/sun.nio.ch=ALL-UNNAMED
 --add-opens=java.base/java.util=ALL-UNNAMED --add-opens=java.base/java.lang.invoke=ALL-UNNAMED --add-opens=java.base/sun.util.calendar=ALL-UNNAMED
 --add-exports=java.security.jgss/sun.security.krb5=ALL-UNNAMED"
exec java $opens ${JAVA_OPTS:-} -Dlog4j2.level=warn -cp "target/classes:$(cat target/classpath.txt)" com.branonor.examples.OracleAgentExample "$@"
