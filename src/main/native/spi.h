/*
 * The Susie plug-in API on this platform (Linux), shared by libSPIConnector and the stand-in
 * plug-ins of stubs/. A plug-in is a shared object named *.spi. What a plug-in hands back is
 * allocated with malloc and freed by the caller. 0 means success, any other value an error.
 */
#ifndef SPI_H
#define SPI_H

#include <stdint.h>

/* Error codes */
#define SPI_OK 0
#define SPI_NOT_IMPLEMENTED (-1)
#define SPI_UNKNOWN_FORMAT 2
#define SPI_BROKEN_DATA 3
#define SPI_NO_MEMORY 4
#define SPI_FILE_READ_ERROR 6

/* Flags: the input is in memory (GetPictureInfo, GetPicture), the output goes to memory (GetFile) */
#define SPI_INPUT_MEMORY 1
#define SPI_OUTPUT_MEMORY 0x0100

/* How many bytes of the file IsSupported is given */
#define SPI_HEAD_SIZE 2048

/* Windows DIB header, as GetPicture hands it back; the palette follows it */
typedef struct {
    uint32_t biSize;
    int32_t biWidth;
    int32_t biHeight;
    uint16_t biPlanes;
    uint16_t biBitCount;
    uint32_t biCompression;
    uint32_t biSizeImage;
    int32_t biXPelsPerMeter;
    int32_t biYPelsPerMeter;
    uint32_t biClrUsed;
    uint32_t biClrImportant;
} BITMAPINFOHEADER;

/* What GetPictureInfo tells of a picture */
typedef struct {
    long left, top;
    long width, height;
    unsigned short x_density, y_density;
    short colorDepth;
    void *hInfo;
} PictureInfo;

/* What GetFileInfo tells of an archive entry */
typedef struct {
    long position;
    long filesize;
} fileInfo;

int GetPluginInfo(int infono, char *buf, int buflen);
int IsSupported(char *filename, void *dw);
int GetPictureInfo(char *buf, long len, unsigned int flag, PictureInfo *info);
int GetPicture(char *buf, long len, unsigned int flag, void **bitmapInfo, void **bits,
        void *progress, long data);
int GetFileInfo(char *archive, long len, char *name, unsigned int flag, fileInfo *info);
int GetFile(char *archive, long position, char *dest, unsigned int flag, void *progress, long data);

#endif
