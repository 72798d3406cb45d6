/*
 * JniAcquiringMoney: the native half of com.taltetro.utils.LibUtil.
 * Encrypt/Decrypt: AES-128-CBC with a key and IV held here, so the same text always gives the
 * same upper-case hex (stored passwords are compared in SQL). RsaEncrypt: RSA PKCS#1 v1.5 with the
 * gateways' public key below, block by block, Base64 out.
 */
#include <jni.h>
#include <string.h>
#include <stdlib.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rsa.h>

static const unsigned char kAesKey[16] = {
    0x3a, 0x91, 0x5c, 0x07, 0xe4, 0x2b, 0x68, 0xd3, 0x1f, 0xa6, 0x70, 0x4e, 0xb9, 0x25, 0xc8, 0x0d
};
static const unsigned char kAesIv[16] = {
    0x62, 0x0e, 0xd7, 0x49, 0x13, 0xbc, 0x85, 0x2a, 0xf0, 0x5b, 0x36, 0x9e, 0x71, 0xc4, 0x08, 0xad
};
static const char kRsaPublicKey[] =
"-----BEGIN PUBLIC KEY-----\n"
"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqKwHSD+rJw+1rnXPehe2\n"
"o/10dxEHWVUx7VZIJLl+EOS224XvWEb0/9wUCsa4piuk4glF083uuguVpLXwjaus\n"
"ZC7c99Mkd9ChkKdVtZFde8ZVU4uJBJs+JdurT0PYD1BvH+ACnPjplW9x5dmNa85h\n"
"Zf6CzltQBlaapWBScEOiyvVDs35bsZ4SCWSpH0FhwUW9AZVs98YoTh+KaRO2hVCB\n"
"uEC5dluYumAzCQ0y6V07POFl4Qo3oJcKqgDj8MRcc/hnJnt2taNwdb23Gst8BE4K\n"
"R3RygD1giCNhcgD64G4Cll4L2bP3hH45wnhbP4qusqu318eAVMVfEX8U9ga7E1tQ\n"
"8wIDAQAB\n"
"-----END PUBLIC KEY-----\n"
;

/* The UTF-8 bytes of a Java string, as String.getBytes("UTF-8") gives them; NULL for null. */
static unsigned char *utf8_bytes(JNIEnv *env, jstring str, int *len) {
    if (str == NULL) return NULL;
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray array = (jbyteArray) (*env)->CallObjectMethod(env, str, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    if (array == NULL) return NULL;
    *len = (*env)->GetArrayLength(env, array);
    unsigned char *bytes = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, array, 0, *len, (jbyte *) bytes);
    bytes[*len] = 0;
    return bytes;
}

/* A Java string decoded from UTF-8 bytes, as new String(bytes, "UTF-8") does. */
static jstring utf8_string(JNIEnv *env, const unsigned char *bytes, int len) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray array = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) bytes);
    return (jstring) (*env)->NewObject(env, cls, init, array, (*env)->NewStringUTF(env, "UTF-8"));
}

/* Runs AES-128-CBC one way over in; returns the output length, or -1 when the data is not valid. */
static int aes(int encrypt, const unsigned char *in, int len, unsigned char *out) {
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n = 0, tail = 0, ok = EVP_CipherInit_ex(ctx, EVP_aes_128_cbc(), NULL, kAesKey, kAesIv, encrypt)
            && EVP_CipherUpdate(ctx, out, &n, in, len)
            && EVP_CipherFinal_ex(ctx, out + n, &tail);
    EVP_CIPHER_CTX_free(ctx);
    return ok ? n + tail : -1;
}

static int hex_value(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

JNIEXPORT jstring JNICALL Java_com_taltetro_utils_LibUtil_Encrypt(JNIEnv *env, jobject thiz, jstring msg) {
    int len = 0;
    unsigned char *plain = utf8_bytes(env, msg, &len);
    if (plain == NULL) return (*env)->NewStringUTF(env, "");
    unsigned char *cipher = malloc(len + 16);
    int n = aes(1, plain, len, cipher);
    char *hex = malloc(2 * (n > 0 ? n : 0) + 1);
    for (int i = 0; i < n; i++) {
        static const char digits[] = "0123456789ABCDEF";
        hex[2 * i] = digits[cipher[i] >> 4];
        hex[2 * i + 1] = digits[cipher[i] & 0x0f];
    }
    hex[n > 0 ? 2 * n : 0] = 0;
    jstring result = (*env)->NewStringUTF(env, hex);
    free(plain);
    free(cipher);
    free(hex);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_taltetro_utils_LibUtil_Decrypt(JNIEnv *env, jobject thiz, jstring msg) {
    int len = 0;
    unsigned char *hex = utf8_bytes(env, msg, &len);
    jstring result = NULL;
    if (hex != NULL && len > 0 && len % 32 == 0) {
        int n = len / 2, valid = 1;
        unsigned char *cipher = malloc(n), *plain = malloc(n + 16);
        for (int i = 0; i < n && valid; i++) {
            int high = hex_value(hex[2 * i]), low = hex_value(hex[2 * i + 1]);
            valid = high >= 0 && low >= 0;
            cipher[i] = (unsigned char) ((high << 4) | low);
        }
        int m = valid ? aes(0, cipher, n, plain) : -1;
        if (m >= 0) result = utf8_string(env, plain, m);
        free(cipher);
        free(plain);
    }
    free(hex);
    return result != NULL ? result : (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_taltetro_utils_LibUtil_RsaEncrypt(JNIEnv *env, jobject thiz, jstring pem) {
    int len = 0;
    unsigned char *plain = utf8_bytes(env, pem, &len);
    BIO *bio = BIO_new_mem_buf(kRsaPublicKey, -1);
    EVP_PKEY *key = PEM_read_bio_PUBKEY(bio, NULL, NULL, NULL);
    BIO_free(bio);
    if (plain == NULL || key == NULL) {
        free(plain);
        EVP_PKEY_free(key);
        return (*env)->NewStringUTF(env, "");
    }
    int size = EVP_PKEY_get_size(key), block = size - 11;
    int blocks = len == 0 ? 1 : (len + block - 1) / block;
    unsigned char *cipher = malloc((size_t) blocks * size);
    int total = 0, ok = 1;
    for (int i = 0; i < blocks && ok; i++) {
        int chunk = len - i * block < block ? len - i * block : block;
        size_t outLen = size;
        EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(key, NULL);
        ok = EVP_PKEY_encrypt_init(ctx) > 0
                && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
                && EVP_PKEY_encrypt(ctx, cipher + total, &outLen, plain + i * block, chunk) > 0;
        EVP_PKEY_CTX_free(ctx);
        total += (int) outLen;
    }
    char *base64 = malloc(4 * ((total + 2) / 3) + 1);
    int n = ok ? EVP_EncodeBlock((unsigned char *) base64, cipher, total) : 0;
    base64[n] = 0;
    jstring result = (*env)->NewStringUTF(env, base64);
    EVP_PKEY_free(key);
    free(plain);
    free(cipher);
    free(base64);
    return result;
}
