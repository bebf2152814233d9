#!/usr/bin/env bash
# Stand-in : PKI de test qui remplace la gamme « test » de l'IGC-Santé, injoignable ici.
# Fabrique avec openssl (et keytool du JDK pour le magasin JKS), dans ce dossier :
#   AC-IGC-SANTE-TEST.cer / .crl  certificat de l'AC et sa CRL (révoque serveur-revoque)
#   serveur.p12, serveur-revoque.p12  certificats TLS pour localhost
#   client.p12  certificat client au RDN multi-valué (CN=...+UID=...), comme une carte CPS
#   client-expire.p12  certificat client expiré
#   autre-ac.cer  certificat auto-signé d'une autre AC, pour les refus
#   truststore.jks  magasin JKS contenant le certificat de l'AC
# Mot de passe de tous les magasins : changeit. Tout vaut 50 ans, sauf client-expire.
set -euo pipefail
cd "$(dirname "$0")"
PASS=changeit
DAYS=18250
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
touch "$work/index.txt"
echo 1000 > "$work/serial"
cat > "$work/ca.cnf" <<CNF
[ ca ]
default_ca = ac
[ ac ]
dir = $work
database = $work/index.txt
serial = $work/serial
new_certs_dir = $work
certificate = $work/ca.pem
private_key = $work/ca.key
default_md = sha256
default_crl_days = $DAYS
policy = libre
unique_subject = no
[ libre ]
commonName = supplied
[ ac_ext ]
basicConstraints = critical, CA:true
keyUsage = critical, keyCertSign, cRLSign
subjectKeyIdentifier = hash
[ serveur_ext ]
basicConstraints = CA:false
keyUsage = critical, digitalSignature, keyEncipherment
extendedKeyUsage = serverAuth
subjectAltName = DNS:localhost
authorityKeyIdentifier = keyid
[ client_ext ]
basicConstraints = CA:false
keyUsage = critical, digitalSignature, keyEncipherment
extendedKeyUsage = clientAuth
authorityKeyIdentifier = keyid
CNF

openssl req -x509 -newkey rsa:2048 -nodes -keyout "$work/ca.key" -out "$work/ca.pem" -days $DAYS \
  -subj "/C=FR/O=Stand-in IGC-Sante/CN=AC IGC-SANTE TEST" -config "$work/ca.cnf" -extensions ac_ext
openssl x509 -in "$work/ca.pem" -outform DER -out AC-IGC-SANTE-TEST.cer

# emettre NOM SUJET EXTENSION [options de openssl ca]
emettre() {
  local nom=$1 sujet=$2 ext=$3; shift 3
  openssl req -new -newkey rsa:2048 -nodes -keyout "$work/$nom.key" -out "$work/$nom.csr" \
    -multivalue-rdn -subj "$sujet"
  openssl ca -batch -config "$work/ca.cnf" -preserveDN -extensions "$ext" \
    -in "$work/$nom.csr" -out "$work/$nom.pem" "$@"
  openssl pkcs12 -export -name Authentification -inkey "$work/$nom.key" -in "$work/$nom.pem" \
    -certfile "$work/ca.pem" -out "$nom.p12" -passout pass:$PASS
}
emettre serveur "/C=FR/O=Stand-in AMO/CN=localhost" serveur_ext -days $DAYS
emettre serveur-revoque "/C=FR/O=Stand-in AMO/CN=localhost revoque" serveur_ext -days $DAYS
emettre client "/C=FR/O=Cabinet de test/OU=899700218896/CN=899700218896+UID=8997002188960" client_ext -days $DAYS
emettre client-expire "/C=FR/O=Cabinet de test/CN=899700218897+UID=8997002188970" client_ext \
  -startdate 20000101000000Z -enddate 20010101000000Z

openssl ca -batch -config "$work/ca.cnf" -revoke "$work/serveur-revoque.pem"
openssl ca -batch -config "$work/ca.cnf" -gencrl -out "$work/ca.crl"
openssl crl -in "$work/ca.crl" -outform DER -out AC-IGC-SANTE-TEST.crl

openssl req -x509 -newkey rsa:2048 -nodes -keyout "$work/autre.key" -outform DER -out autre-ac.cer -days $DAYS \
  -subj "/C=FR/O=Autre AC/CN=localhost"

rm -f truststore.jks
keytool -importcert -noprompt -alias ac-igc-sante-test -file AC-IGC-SANTE-TEST.cer \
  -keystore truststore.jks -storetype JKS -storepass $PASS
