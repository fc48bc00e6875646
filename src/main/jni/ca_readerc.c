/*
 * ca_readerc: 书籍文件的加密与解密（com.ixneren.encryption 与 utils.Encryption 的 native 方法）。
 *
 * 文件格式与 Java 的 enc_buf/dec_buf 相同：
 *  - 不足1024字节的数据原样保存；
 *  - 否则相邻两个字节互换（奇数长度时最后一个字节不动），再把前1024字节中每4字节的前后两个双字节互换，
 *    最后在前面加上32字节的标识头。
 * 解密时先校验标识头，不是加密文件则原样输出。
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define HEADER_LEN 32
#define SWAP_LEN 1024

static const unsigned char HEADERBYTE[HEADER_LEN] = {
	0x01, 0x02, 0x98, 0x68, 0x32, 0xd9, 0x6f, 0x9f, 0x1d, 0x2a, 0x9e, 0x6d, 0x3c, 0xd9, 0x6a, 0x9e,
	0xed, 0xaa, 0x5e, 0x7d, 0x3c, 0xd3, 0x6a, 0x8e, 0x1d, 0x1a, 0x3e, 0x3d, 0x6c, 0xd6, 0x9a, 0x8a
};

/* 读入整个文件，出错返回 NULL。返回的缓冲区前面留出 HEADER_LEN 字节，供加密时写标识头 */
static unsigned char *read_file(const char *path, long *len)
{
	FILE *fp = fopen(path, "rb");
	unsigned char *buf;
	long cap = 64 * 1024, n = 0;
	size_t r;

	if (fp == NULL)
		return NULL;
	buf = malloc(HEADER_LEN + cap);
	while (buf != NULL) {
		r = fread(buf + HEADER_LEN + n, 1, cap - n, fp);
		n += (long) r;
		if (n < cap) {
			if (ferror(fp)) {
				free(buf);
				buf = NULL;
			}
			break;
		}
		cap *= 2;
		{
			unsigned char *p = realloc(buf, HEADER_LEN + cap);
			if (p == NULL)
				free(buf);
			buf = p;
		}
	}
	fclose(fp);
	*len = n;
	return buf;
}

static int write_file(const char *path, const unsigned char *buf, long len)
{
	FILE *fp = fopen(path, "wb");
	int ok;

	if (fp == NULL)
		return -1;
	ok = len == 0 || fwrite(buf, 1, (size_t) len, fp) == (size_t) len;
	if (fclose(fp) != 0)
		ok = 0;
	return ok ? 0 : -1;
}

static void swap(unsigned char *a, unsigned char *b)
{
	unsigned char t = *a;
	*a = *b;
	*b = t;
}

/*
 * 加密 data[0..len)，data 前面有 HEADER_LEN 字节的空位。
 * 返回结果的起始位置，*out_len 为结果长度；不足1024字节时原样返回。
 */
static unsigned char *enc_buf(unsigned char *data, long len, long *out_len)
{
	long i, hand_len = len;

	*out_len = len;
	if (len < SWAP_LEN)
		return data;
	if (hand_len % 2 != 0)
		hand_len -= 1;
	/* 相邻两个字节互换 */
	for (i = 0; i < hand_len; i += 2)
		swap(&data[i], &data[i + 1]);
	/* 前1024字节内，每4字节中前后两个双字节互换 */
	for (i = 0; i < SWAP_LEN; i += 4) {
		swap(&data[i], &data[i + 2]);
		swap(&data[i + 1], &data[i + 3]);
	}
	memcpy(data - HEADER_LEN, HEADERBYTE, HEADER_LEN);
	*out_len = len + HEADER_LEN;
	return data - HEADER_LEN;
}

/*
 * 解密 src[0..len)（在原缓冲区上还原）。不是加密文件（不足1024字节或标识头不符）返回 NULL。
 */
static unsigned char *dec_buf(unsigned char *src, long len, long *out_len)
{
	long i, hand_len = len, end = HEADER_LEN + SWAP_LEN;

	if (len < SWAP_LEN || memcmp(src, HEADERBYTE, HEADER_LEN) != 0)
		return NULL;
	/* 先还原每4字节中的双字节互换（截断的文件只还原到末尾为止），再还原相邻字节互换 */
	for (i = HEADER_LEN; i < end && i + 3 < len; i += 4) {
		swap(&src[i], &src[i + 2]);
		swap(&src[i + 1], &src[i + 3]);
	}
	if (hand_len % 2 != 0)
		hand_len -= 1;
	for (i = HEADER_LEN; i < hand_len; i += 2)
		swap(&src[i], &src[i + 1]);
	*out_len = len - HEADER_LEN;
	return src + HEADER_LEN;
}

static int ends_with_txt(const char *path)
{
	size_t n = strlen(path);
	const char *ext = ".txt";
	size_t i;

	if (n < 4)
		return 0;
	for (i = 0; i < 4; i++) {
		if (tolower((unsigned char) path[n - 4 + i]) != ext[i])
			return 0;
	}
	return 1;
}

/*
 * 与 encryption.decode_java 相同：FileUtils 判定解密后的 txt 为 GBK 编码时，转成 UTF-8 重写目标文件。
 * 返回最终长度；Java 端抛出异常时返回 -1（异常留给调用者）。
 */
static jint gbk_txt_to_utf8(JNIEnv *env, jstring jdst, const char *dst, const unsigned char *data, long len)
{
	jclass fileUtils, strCls;
	jmethodID getTextCode, coverEncoding, equalsIgnoreCase, ctor, getBytes;
	jobject code, enc;
	jbyteArray arr, utf8;
	jstring text;
	jbyte *bytes;
	jint n;
	int rc;

	fileUtils = (*env)->FindClass(env, "com/ixneren/microbookroom/utils/FileUtils");
	if (fileUtils == NULL)
		return -1;
	getTextCode = (*env)->GetStaticMethodID(env, fileUtils, "getTextCode", "(Ljava/lang/String;)Ljava/lang/String;");
	if (getTextCode == NULL)
		return -1;
	coverEncoding = (*env)->GetStaticMethodID(env, fileUtils, "coverEncoding", "(Ljava/lang/String;)Ljava/lang/String;");
	if (coverEncoding == NULL)
		return -1;
	code = (*env)->CallStaticObjectMethod(env, fileUtils, getTextCode, jdst);
	if ((*env)->ExceptionCheck(env))
		return -1;
	enc = (*env)->CallStaticObjectMethod(env, fileUtils, coverEncoding, code);
	if ((*env)->ExceptionCheck(env))
		return -1;
	strCls = (*env)->FindClass(env, "java/lang/String");
	equalsIgnoreCase = (*env)->GetMethodID(env, strCls, "equalsIgnoreCase", "(Ljava/lang/String;)Z");
	if (enc == NULL || !(*env)->CallBooleanMethod(env, enc, equalsIgnoreCase, (*env)->NewStringUTF(env, "gbk")))
		return (*env)->ExceptionCheck(env) ? -1 : (jint) len;

	arr = (*env)->NewByteArray(env, (jsize) len);
	if (arr == NULL)
		return -1;
	(*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) data);
	ctor = (*env)->GetMethodID(env, strCls, "<init>", "([BLjava/lang/String;)V");
	text = (*env)->NewObject(env, strCls, ctor, arr, (*env)->NewStringUTF(env, "GBK"));
	if (text == NULL)
		return -1;
	getBytes = (*env)->GetMethodID(env, strCls, "getBytes", "(Ljava/lang/String;)[B");
	utf8 = (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "utf-8"));
	if (utf8 == NULL)
		return -1;
	n = (*env)->GetArrayLength(env, utf8);
	bytes = (*env)->GetByteArrayElements(env, utf8, NULL);
	if (bytes == NULL)
		return -1;
	rc = write_file(dst, (const unsigned char *) bytes, n);
	(*env)->ReleaseByteArrayElements(env, utf8, bytes, JNI_ABORT);
	return rc == 0 ? n : -1;
}

/* 加密 srcPath 写入 dstPath，返回写入的字节数；读写失败返回 -1 */
static jint encode_file(JNIEnv *env, jstring jsrc, jstring jdst)
{
	const char *src = (*env)->GetStringUTFChars(env, jsrc, NULL);
	const char *dst = (*env)->GetStringUTFChars(env, jdst, NULL);
	unsigned char *buf, *out;
	long len = 0, out_len;
	jint ret = -1;

	buf = read_file(src, &len);
	if (buf != NULL) {
		out = enc_buf(buf + HEADER_LEN, len, &out_len);
		if (write_file(dst, out, out_len) == 0)
			ret = (jint) out_len;
		free(buf);
	}
	(*env)->ReleaseStringUTFChars(env, jsrc, src);
	(*env)->ReleaseStringUTFChars(env, jdst, dst);
	return ret;
}

/* 解密 srcPath 写入 dstPath（不是加密文件则原样写入），返回写入的字节数；读写失败返回 -1 */
static jint dec_file(JNIEnv *env, jstring jsrc, jstring jdst, int convert_txt)
{
	const char *src = (*env)->GetStringUTFChars(env, jsrc, NULL);
	const char *dst = (*env)->GetStringUTFChars(env, jdst, NULL);
	unsigned char *buf, *out, *data;
	long len = 0, out_len;
	jint ret = -1;

	buf = read_file(src, &len);
	if (buf != NULL) {
		data = buf + HEADER_LEN;
		out = dec_buf(data, len, &out_len);
		if (out == NULL) {
			out = data;
			out_len = len;
		}
		if (write_file(dst, out, out_len) == 0) {
			ret = (jint) out_len;
			if (convert_txt && ends_with_txt(src))
				ret = gbk_txt_to_utf8(env, jdst, dst, out, out_len);
		}
		free(buf);
	}
	(*env)->ReleaseStringUTFChars(env, jsrc, src);
	(*env)->ReleaseStringUTFChars(env, jdst, dst);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_ixneren_encryption_encode(JNIEnv *env, jclass clazz, jstring srcPath, jstring dstPath)
{
	return encode_file(env, srcPath, dstPath);
}

JNIEXPORT jint JNICALL Java_com_ixneren_encryption_dec(JNIEnv *env, jclass clazz, jstring srcPath, jstring dstPath)
{
	return dec_file(env, srcPath, dstPath, 1);
}

JNIEXPORT jint JNICALL Java_com_ixneren_microbookroom_utils_Encryption_encode(JNIEnv *env, jclass clazz, jstring sSrcPath, jstring sDstPath)
{
	return encode_file(env, sSrcPath, sDstPath);
}

JNIEXPORT jint JNICALL Java_com_ixneren_microbookroom_utils_Encryption_dec(JNIEnv *env, jclass clazz, jstring sSrcPath, jstring sDstPath)
{
	return dec_file(env, sSrcPath, sDstPath, 0);
}
