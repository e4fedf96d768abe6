/*
 * Stand-in for the native library "decryptlib" that DecryptUtil loads. The maker's library can't
 * be had; this one decrypts nothing: readFile returns the file's stored text, and throws
 * java.io.FileNotFoundException naming the path when the file can't be read.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL Java_yl_demo_pathHelper_utils_DecryptUtil_readFile(JNIEnv *env, jclass cls, jstring filePath)
{
	const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
	FILE *file = fopen(path, "rb");
	char *text = NULL;
	long size = -1;
	if (file != NULL && fseek(file, 0, SEEK_END) == 0 && (size = ftell(file)) >= 0 && fseek(file, 0, SEEK_SET) == 0
			&& (text = malloc(size + 1)) != NULL && fread(text, 1, size, file) == (size_t) size) {
		text[size] = '\0';
	} else {
		free(text);
		text = NULL;
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/FileNotFoundException"), path);
	}
	if (file != NULL)
		fclose(file);
	(*env)->ReleaseStringUTFChars(env, filePath, path);
	jstring result = text == NULL ? NULL : (*env)->NewStringUTF(env, text);
	free(text);
	return result;
}
