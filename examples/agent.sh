#!/usr/bin/env bash
# Starts the stand-ins (Vault, and the KDC for Kerberos), seeds the agent's secret in Vault, sets the
# agent's environment and runs one example command:
#   examples/agent.sh md5|krb|krb-keytab COMMAND [ARGS...]
# Variables already set (COMM_SERVICE_INIT_PATH, ORACLE_*, SSCC_*, CUSTOM_SERVICE_*_REGEX, ...) are kept.
set -euo pipefail
cd "$(dirname "$0")/.."
mode=$1; shift
[ -s target/classpath.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true; wait' EXIT  # the next run starts once these are gone

export SPARK_LOCAL_IP=127.0.0.1
export ORACLE_STUB_DIR=${ORACLE_STUB_DIR:-$PWD/target/oracle-stub} ORACLE_STUB_SCRIPT=${ORACLE_STUB_SCRIPT:-$PWD/stubs/stubs/oracle/demo.sql}
export VAULT_HOSTS=localhost VAULT_PORT=${VAULT_PORT:-18200} VAULT_TOKEN=${VAULT_TOKEN:-example-root-token} VAULT_PATH=/userland
export VAULT_STUB_DIR=$PWD/target/vault-stub AGENT_SSL_ROOT_CERT=$PWD/target/vault-stub/vault.pem EXTRACT_PATH=oracle-agent
export CUSTOM_SERVICE_URL=${CUSTOM_SERVICE_URL:-jdbc:oracle:thin:@localhost:1521/-db-} COMM_SERVICE_INIT_PATH=${COMM_SERVICE_INIT_PATH:-/ORCL/HR}
export CUSTOM_BRANONOR_CREDENTIALS=$mode AGENT_DS_USER=HR AGENT_DS_PASSWORD=hr_pass
unset REQUESTS_CA_BUNDLE  # it would take precedence over AGENT_SSL_ROOT_CERT

rm -f "$AGENT_SSL_ROOT_CERT"
java -cp "$cp" stubs.vault.VaultServer > target/vault-stub.log 2>&1 & pids+=($!)
for _ in $(seq 60); do [ -s "$AGENT_SSL_ROOT_CERT" ] && curl -s --cacert "$AGENT_SSL_ROOT_CERT" "https://localhost:$VAULT_PORT/v1/sys/health" >/dev/null && break; sleep 0.5; done
seed() { curl -sf --cacert "$AGENT_SSL_ROOT_CERT" -H "X-Vault-Token: $VAULT_TOKEN" -X POST -d "$1" \
  "https://localhost:$VAULT_PORT/v1$VAULT_PATH/passwords/$EXTRACT_PATH/$mode" >/dev/null; }

case $mode in
  md5)
    export CUSTOM_SERVICE_DS_DRIVER=com.branonor.connectors.ssccoracle.OracleDriverMD5
    seed '{"user": "HR", "pass": "hr_pass"}' ;;
  krb|krb-keytab)
    export CUSTOM_SERVICE_DS_DRIVER=com.branonor.connectors.ssccoracle.OracleDriverKRB KDC_DIR=$PWD/target/kdc
    export KDC_PRINCIPALS="oracle:oracle_pass"
    rm -rf "$KDC_DIR" target/kdc.log /tmp/krb_oracle@EXAMPLE.COM.keytab  # the log is waited on: none of a previous run's
    java -cp "$cp" stubs.kdc.KdcLauncher > target/kdc.log 2>&1 & pids+=($!)
    for _ in $(seq 60); do grep -q '^keytab=' target/kdc.log 2>/dev/null && break; sleep 0.5; done
    export JAVA_OPTS="${JAVA_OPTS:-} -Djava.security.krb5.conf=$KDC_DIR/krb5.conf"
    if [ "$mode" = krb ]; then
      seed '{"principal": "oracle@EXAMPLE.COM", "pass": "oracle_pass"}'
    else
      seed "{\"principal\": \"oracle@EXAMPLE.COM\", \"keytab\": \"$(base64 -w0 "$KDC_DIR/kdc.keytab")\"}"
    fi ;;
  *) echo "mode must be md5, krb or krb-keytab" >&2; exit 2 ;;
esac
examples/run.sh "$@"
