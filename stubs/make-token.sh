#!/usr/bin/env bash
# Stand-in for the PKCS#11 token (a device): makes a SoftHSM2 token in DIR (default target/token)
# with its own softhsm2.conf (export SOFTHSM2_CONF=DIR/softhsm2.conf), PIN $TOKEN_PIN (123456),
# a test CA, and the signer's key and certificate (digitalSignature, nonRepudiation, CRL
# distribution point http://127.0.0.1:$CRL_PORT/ca.crl) under the label "signer". Beside them:
# signer.key (PKCS#8), expired.pem, revoked.pem (on the CRL), nonr.pem (no nonRepudiation) for the
# same key, and the CRL ca.crl, which any static file server on loopback can serve from DIR.
set -euo pipefail
dir=${1:-target/token}
port=${CRL_PORT:-18089}
pin=${TOKEN_PIN:-123456}
lib=${PKCS11_LIBRARY:-/usr/lib/softhsm/libsofthsm2.so}
rm -rf "$dir" && mkdir -p "$dir/tokens" && cd "$dir"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$PWD" > softhsm2.conf
export SOFTHSM2_CONF=$PWD/softhsm2.conf
touch index.txt && echo 01 > serial && echo 01 > crlnumber
cat > ca.cnf <<CNF
[ca]
default_ca = test
[test]
dir = .
database = index.txt
new_certs_dir = .
serial = serial
crlnumber = crlnumber
default_md = sha256
default_days = 365
default_crl_days = 3650
policy = any
unique_subject = no
[any]
commonName = supplied
[signer]
keyUsage = critical, digitalSignature, nonRepudiation
crlDistributionPoints = URI:http://127.0.0.1:$port/ca.crl
[nonr]
keyUsage = critical, digitalSignature
crlDistributionPoints = URI:http://127.0.0.1:$port/ca.crl
CNF
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 3650 -subj "/CN=VGCA Test CA" 2>/dev/null
openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out signer.key 2>/dev/null
openssl req -new -key signer.key -subj "/CN=Test Signer" -out signer.csr
sign() { openssl ca -batch -notext -config ca.cnf -cert ca.pem -keyfile ca.key -in signer.csr -out "$@" 2>/dev/null; }
sign signer.pem -extensions signer
sign expired.pem -extensions signer -startdate 20200101000000Z -enddate 20210101000000Z
sign nonr.pem -extensions nonr
sign revoked.pem -extensions signer
openssl ca -config ca.cnf -cert ca.pem -keyfile ca.key -revoke revoked.pem 2>/dev/null
openssl ca -config ca.cnf -cert ca.pem -keyfile ca.key -gencrl -out crl.pem 2>/dev/null
openssl crl -in crl.pem -outform DER -out ca.crl
openssl x509 -in signer.pem -outform DER -out signer.der
softhsm2-util --init-token --free --label VGCA --pin "$pin" --so-pin 12345678 >/dev/null
softhsm2-util --import signer.key --token VGCA --label signer --id 01 --pin "$pin" >/dev/null
pkcs11-tool --module "$lib" --token-label VGCA --login --pin "$pin" --write-object signer.der --type cert --id 01 --label signer >/dev/null
echo "token made in $PWD (SOFTHSM2_CONF=$SOFTHSM2_CONF, PIN $pin)"
