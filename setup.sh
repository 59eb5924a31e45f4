#!/bin/bash
# Once per machine: the Android build tools, the stand-in server's host names and its certificate.
set -e
if ! dpkg -s aapt aidl android-framework-res > /dev/null 2>&1; then
	apt-get update -q
	apt-get install -y -q aapt aidl android-framework-res
fi

HOSTS="www.sportsite.example www.api-host.example www.fitness-service.example www.trackapp.example www.sessions-api.example www.app-host.example"
grep -q "www.fitness-service.example" /etc/hosts || echo "127.0.0.1 $HOSTS" >> /etc/hosts

# The stand-in's certificate for the host names the app reaches over https, and a trust store holding it
DIR=/var/lib/runtrainer-standin
if ! keytool -list -v -keystore $DIR/trust.p12 -storepass changeit 2>/dev/null | grep -q www.app-host.example; then
	mkdir -p $DIR
	rm -f $DIR/server.p12 $DIR/server.crt $DIR/trust.p12
	keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.fitness-service.example \
		-ext SAN=dns:www.fitness-service.example,dns:www.sportsite.example,dns:www.sessions-api.example,dns:www.trackapp.example,dns:www.app-host.example \
		-keystore $DIR/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
	keytool -exportcert -alias standin -keystore $DIR/server.p12 -storepass changeit -file $DIR/server.crt
	keytool -importcert -noprompt -alias standin -file $DIR/server.crt -keystore $DIR/trust.p12 -storetype PKCS12 -storepass changeit
fi
