/*
 * libSPIConnector: the native half of spic.SPIConnector for Linux. It loads Susie plug-ins
 * (*.spi shared objects, see spi.h) with dlopen, unpacks archive entries through 00AM plug-ins
 * and reads pictures through 00IN plug-ins. Any failure gives Java null.
 */
#include <jni.h>
#include <dirent.h>
#include <dlfcn.h>
#include <iconv.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "spi.h"

/* The plug-in folder */
static char spiDir[PATH_MAX] = ".";

/* The plug-in functions */
typedef int (*GetPluginInfoFunc)(int, char *, int);
typedef int (*IsSupportedFunc)(char *, void *);
typedef int (*GetPictureInfoFunc)(char *, long, unsigned int, PictureInfo *);
typedef int (*GetPictureFunc)(char *, long, unsigned int, void **, void **, void *, long);
typedef int (*GetFileInfoFunc)(char *, long, char *, unsigned int, fileInfo *);
typedef int (*GetFileFunc)(char *, long, char *, unsigned int, void *, long);

/* Turns null-terminated Windows-31J bytes from Java into a malloc'd UTF-8 string; NULL for null */
static char *toString(JNIEnv *env, jbyteArray bytes){
    if(bytes == NULL){
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, bytes);
    char *in = calloc(length + 1, 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *)in);

    // One Windows-31J character takes at most 3 bytes in UTF-8
    size_t inLeft = strlen(in);
    size_t outLeft = inLeft * 3;
    char *out = calloc(outLeft + 1, 1);
    char *inPtr = in;
    char *outPtr = out;
    iconv_t cd = iconv_open("UTF-8", "CP932");
    iconv(cd, &inPtr, &inLeft, &outPtr, &outLeft);
    iconv_close(cd);
    free(in);
    return out;
}

/* Reads a whole file into malloc'd memory; NULL when it cannot be read */
static unsigned char *readFile(const char *path, long *length){
    FILE *fp = fopen(path, "rb");
    if(fp == NULL){
        return NULL;
    }
    unsigned char *data = NULL;
    if(fseek(fp, 0, SEEK_END) == 0 && (*length = ftell(fp)) >= 0 && fseek(fp, 0, SEEK_SET) == 0){
        data = malloc(*length + 1);
        if(data != NULL && fread(data, 1, *length, fp) != (size_t)*length){
            free(data);
            data = NULL;
        }
    }
    fclose(fp);
    return data;
}

/* Tells whether a loaded plug-in is of the type wanted and accepts the file */
static int accepts(void *handle, const char *type, char *fileName, unsigned char *head){
    GetPluginInfoFunc getPluginInfo = (GetPluginInfoFunc)dlsym(handle, "GetPluginInfo");
    IsSupportedFunc isSupported = (IsSupportedFunc)dlsym(handle, "IsSupported");
    char buf[8] = {0};
    if(getPluginInfo == NULL || isSupported == NULL){
        return 0;
    }
    getPluginInfo(0, buf, sizeof(buf) - 1);
    return strcmp(buf, type) == 0 && isSupported(fileName, head) != 0;
}

/*
 * Loads a plug-in: the file spiPath when it is given, else the first *.spi of the plug-in folder
 * whose type is type and that accepts the file. head is the file's first SPI_HEAD_SIZE bytes.
 * Returns the dlopen handle, or NULL.
 */
static void *loadPlugin(const char *spiPath, const char *type, char *fileName, unsigned char *head){
    char path[PATH_MAX + NAME_MAX + 2];
    if(spiPath != NULL){
        // dlopen searches the library path for a name without a slash, so the path is made absolute
        return realpath(spiPath, path) != NULL ? dlopen(path, RTLD_NOW | RTLD_LOCAL) : NULL;
    }
    struct dirent **entries;
    int count = scandir(spiDir, &entries, NULL, alphasort);
    void *handle = NULL;
    for(int i = 0; i < count; i++){
        size_t nameLength = strlen(entries[i]->d_name);
        if(handle == NULL && nameLength > 4 && strcmp(entries[i]->d_name + nameLength - 4, ".spi") == 0){
            snprintf(path, sizeof(path), "%s/%s", spiDir, entries[i]->d_name);
            handle = dlopen(path, RTLD_NOW | RTLD_LOCAL);
            if(handle != NULL && !accepts(handle, type, fileName, head)){
                dlclose(handle);
                handle = NULL;
            }
        }
        free(entries[i]);
    }
    if(count >= 0){
        free(entries);
    }
    return handle;
}

/*
 * Gets a file's bytes: the plain file path when archive is NULL, else the entry path unpacked
 * from archive by a 00AM plug-in. Returns malloc'd memory, or NULL.
 */
static unsigned char *getFileBytes(char *amPath, char *archive, char *path, long *length){
    if(path == NULL){
        return NULL;
    }
    if(archive == NULL){
        return readFile(path, length);
    }

    // IsSupported is given the archive's first bytes, zero-padded
    unsigned char head[SPI_HEAD_SIZE] = {0};
    FILE *fp = fopen(archive, "rb");
    if(fp == NULL){
        return NULL;
    }
    fread(head, 1, SPI_HEAD_SIZE, fp);
    fclose(fp);
    void *handle = loadPlugin(amPath, "00AM", archive, head);
    if(handle == NULL){
        return NULL;
    }

    GetFileInfoFunc getFileInfo = (GetFileInfoFunc)dlsym(handle, "GetFileInfo");
    GetFileFunc getFile = (GetFileFunc)dlsym(handle, "GetFile");
    fileInfo info;
    unsigned char *data = NULL;
    if(getFileInfo != NULL && getFile != NULL && getFileInfo(archive, 0, path, 0, &info) == SPI_OK
            && getFile(archive, info.position, (char *)&data, SPI_OUTPUT_MEMORY, NULL, 0) == SPI_OK){
        *length = info.filesize;
    }else{
        data = NULL;
    }
    dlclose(handle);
    return data;
}

/* Turns a DIB into width*height ARGB ints, rows top to bottom; NULL for a bit depth it does not know */
static jintArray dibToArgb(JNIEnv *env, unsigned char *bitmapInfo, unsigned char *bits){
    BITMAPINFOHEADER header;
    memcpy(&header, bitmapInfo, sizeof(header));
    int width = header.biWidth;
    int height = header.biHeight < 0 ? -header.biHeight : header.biHeight;
    int depth = header.biBitCount;
    if(width <= 0 || height == 0 || (depth != 1 && depth != 4 && depth != 8 && depth != 24 && depth != 32)){
        return NULL;
    }
    unsigned char *palette = bitmapInfo + header.biSize;
    long stride = ((long)width * depth + 31) / 32 * 4;
    long count = (long)width * height;
    unsigned int *argb = malloc(count * sizeof(unsigned int));
    unsigned int alphaBits = 0;

    for(int y = 0; y < height; y++){
        // Rows are bottom-up when biHeight is positive, padded to 4 bytes
        unsigned char *row = bits + stride * (header.biHeight > 0 ? height - 1 - y : y);
        for(int x = 0; x < width; x++){
            unsigned char *c;
            unsigned int alpha = 0xFF;
            if(depth <= 8){
                // Palette index, the leftmost pixel in the highest bits; palette entries are BGRX
                long bit = (long)x * depth;
                c = palette + 4 * ((row[bit / 8] >> (8 - depth - bit % 8)) & ((1 << depth) - 1));
            }else{
                c = row + x * (depth / 8);
                if(depth == 32){
                    alpha = c[3];
                    alphaBits |= alpha;
                }
            }
            argb[(long)y * width + x] = alpha << 24 | c[2] << 16 | c[1] << 8 | c[0];
        }
    }
    // A 32-bit DIB whose alpha bytes are all 0 has no alpha, and is opaque
    if(depth == 32 && alphaBits == 0){
        for(long i = 0; i < count; i++){
            argb[i] |= 0xFF000000;
        }
    }

    jintArray result = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, result, 0, count, (jint *)argb);
    free(argb);
    return result;
}

/*
 * Has a 00IN plug-in read a picture from memory. Gives {width, height, colorDepth, colours}, or
 * the ARGB pixels when pixels is set; NULL on failure.
 */
static jintArray readPicture(JNIEnv *env, char *inPath, char *fileName, unsigned char *data, long length, int pixels){
    unsigned char head[SPI_HEAD_SIZE] = {0};
    memcpy(head, data, length < SPI_HEAD_SIZE ? length : SPI_HEAD_SIZE);
    void *handle = loadPlugin(inPath, "00IN", fileName != NULL ? fileName : "", head);
    if(handle == NULL){
        return NULL;
    }

    GetPictureInfoFunc getPictureInfo = (GetPictureInfoFunc)dlsym(handle, "GetPictureInfo");
    GetPictureFunc getPicture = (GetPictureFunc)dlsym(handle, "GetPicture");
    PictureInfo info = {0};
    jintArray result = NULL;
    if(!pixels && getPictureInfo != NULL && getPictureInfo((char *)data, length, SPI_INPUT_MEMORY, &info) == SPI_OK){
        // Colours are 2 to the power of the depth, at most 2^24
        jint infoData[4] = {info.width, info.height, info.colorDepth, 1 << (info.colorDepth < 24 ? info.colorDepth : 24)};
        result = (*env)->NewIntArray(env, 4);
        (*env)->SetIntArrayRegion(env, result, 0, 4, infoData);
        free(info.hInfo);
    }
    void *bitmapInfo = NULL;
    void *bits = NULL;
    if(pixels && getPicture != NULL
            && getPicture((char *)data, length, SPI_INPUT_MEMORY, &bitmapInfo, &bits, NULL, 0) == SPI_OK){
        result = dibToArgb(env, bitmapInfo, bits);
    }
    free(bitmapInfo);
    free(bits);
    dlclose(handle);
    return result;
}

/* nativeGetImageInfo and nativeGetImagePixels: the picture is a plain file or an archive entry */
static jintArray getImage(JNIEnv *env, jbyteArray spi00AMPath, jbyteArray archivePath,
        jbyteArray spi00INPath, jbyteArray imagePath, int pixels){
    char *amPath = toString(env, spi00AMPath);
    char *archive = toString(env, archivePath);
    char *inPath = toString(env, spi00INPath);
    char *path = toString(env, imagePath);
    long length = 0;
    unsigned char *data = getFileBytes(amPath, archive, path, &length);
    jintArray result = data != NULL ? readPicture(env, inPath, path, data, length, pixels) : NULL;
    free(data);
    free(amPath);
    free(archive);
    free(inPath);
    free(path);
    return result;
}

/* nativeGetImageInfoFromFileData and nativeGetImagePixelsFromFileData: the picture is Java's bytes */
static jintArray getImageFromFileData(JNIEnv *env, jbyteArray spi00INPath, jbyteArray fileName,
        jbyteArray fileData, int pixels){
    if(fileData == NULL){
        return NULL;
    }
    char *inPath = toString(env, spi00INPath);
    char *name = toString(env, fileName);
    jsize length = (*env)->GetArrayLength(env, fileData);
    jbyte *data = (*env)->GetByteArrayElements(env, fileData, NULL);
    jintArray result = readPicture(env, inPath, name, (unsigned char *)data, length, pixels);
    (*env)->ReleaseByteArrayElements(env, fileData, data, JNI_ABORT);
    free(inPath);
    free(name);
    return result;
}

JNIEXPORT void JNICALL Java_spic_SPIConnector_nativeSetSpiDir(JNIEnv *env, jclass cls, jbyteArray spiDirBytes){
    char *dir = toString(env, spiDirBytes);
    if(dir != NULL){
        snprintf(spiDir, sizeof(spiDir), "%s", dir);
        free(dir);
    }
}

JNIEXPORT jintArray JNICALL Java_spic_SPIConnector_nativeGetImageInfo(JNIEnv *env, jclass cls,
        jbyteArray spi00AMPath, jbyteArray archivePath, jbyteArray spi00INPath, jbyteArray imagePath){
    return getImage(env, spi00AMPath, archivePath, spi00INPath, imagePath, 0);
}

JNIEXPORT jintArray JNICALL Java_spic_SPIConnector_nativeGetImageInfoFromFileData(JNIEnv *env, jclass cls,
        jbyteArray spi00INPath, jbyteArray fileName, jbyteArray fileData){
    return getImageFromFileData(env, spi00INPath, fileName, fileData, 0);
}

JNIEXPORT jintArray JNICALL Java_spic_SPIConnector_nativeGetImagePixels(JNIEnv *env, jclass cls,
        jbyteArray spi00AMPath, jbyteArray archivePath, jbyteArray spi00INPath, jbyteArray imagePath){
    return getImage(env, spi00AMPath, archivePath, spi00INPath, imagePath, 1);
}

JNIEXPORT jintArray JNICALL Java_spic_SPIConnector_nativeGetImagePixelsFromFileData(JNIEnv *env, jclass cls,
        jbyteArray spi00INPath, jbyteArray fileName, jbyteArray fileData){
    return getImageFromFileData(env, spi00INPath, fileName, fileData, 1);
}

JNIEXPORT jbyteArray JNICALL Java_spic_SPIConnector_nativeGetFileBinary(JNIEnv *env, jclass cls,
        jbyteArray spi00AMPath, jbyteArray archivePath, jbyteArray filePath){
    char *amPath = toString(env, spi00AMPath);
    char *archive = toString(env, archivePath);
    char *path = toString(env, filePath);
    long length = 0;
    unsigned char *data = getFileBytes(amPath, archive, path, &length);
    jbyteArray result = NULL;
    if(data != NULL){
        result = (*env)->NewByteArray(env, length);
        (*env)->SetByteArrayRegion(env, result, 0, length, (jbyte *)data);
        free(data);
    }
    free(amPath);
    free(archive);
    free(path);
    return result;
}
