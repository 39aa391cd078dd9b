#!/usr/bin/env bash
# Starts the show server's stand-in (ShowServer.java) on ports 80 and 443 unless it answers
# already, after pointing the show's four hosts at this machine (/etc/hosts) and making, once, its
# certificate and the trust store that the tests' JVM uses (in certs/, beside this file).
set -e
here=$(cd "$(dirname "$0")" && pwd)
certs=$here/certs
hosts="m.eventhost.example m.eventapp.example api.eventapp.example m.app-vendor.example"
grep -q " m.eventhost.example" /etc/hosts || echo "127.0.0.1 $hosts" >> /etc/hosts
(exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && exit 0

export JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
if [ ! -f "$certs/truststore.p12" ]; then
	mkdir -p "$certs"
	keytool -genkeypair -alias show -keyalg RSA -keysize 2048 -validity 30 -dname CN=m.eventhost.example \
		-ext SAN=$(echo $hosts | sed 's/\([^ ]*\)/dns:\1/g; s/ /,/g') \
		-keystore "$certs/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
	keytool -exportcert -rfc -alias show -keystore "$certs/server.p12" -storepass changeit -file "$certs/server.cer"
	keytool -importkeystore -srckeystore "$JAVA_HOME/lib/security/cacerts" -srcstorepass changeit \
		-destkeystore "$certs/truststore.p12" -deststoretype PKCS12 -deststorepass changeit -noprompt >/dev/null 2>&1
	keytool -importcert -noprompt -alias show -file "$certs/server.cer" -keystore "$certs/truststore.p12" -storetype PKCS12 -storepass changeit
fi

# org.json comes from the same android-all jar that the app compiles against.
version=15-robolectric-14663667-2
jar=$HOME/.m2/repository/org/robolectric/android-all/$version/android-all-$version.jar
[ -f "$jar" ] || mvn -q dependency:get -Dartifact=org.robolectric:android-all:$version
nohup java -cp "$jar" "$here/ShowServer.java" "$here/show.json" "$here/files" "$certs/server.p12" 80 443 > "$certs/server.log" 2>&1 &
for i in $(seq 120); do
	(exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && exit 0
	sleep 0.5
done
cat "$certs/server.log"
exit 1
