/*
 * Stand-in for a Susie 00IN plug-in, in place of the Windows DLLs that cannot load here: reads
 * uncompressed BMP files of 1, 4, 8, 24 and 32 bits from memory. Its DIB is the file's own
 * header, palette and bits. Built into target/spi/ifbmp.spi.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "spi.h"

/* Size of the file header in front of the DIB */
#define FILE_HEADER_SIZE 14

/* Largest palette, 256 entries of 4 bytes */
#define MAX_PALETTE_SIZE 1024

/*
 * Reads the headers of a BMP of length bytes. Returns SPI_OK when they describe an uncompressed
 * BMP of a bit depth this plug-in reads, and gives the DIB header and the offset of the bits.
 */
static int readHeader(const unsigned char *data, long length, BITMAPINFOHEADER *header, uint32_t *bitsOffset){
    if(length < FILE_HEADER_SIZE + (long)sizeof(BITMAPINFOHEADER) || data[0] != 'B' || data[1] != 'M'){
        return SPI_UNKNOWN_FORMAT;
    }
    memcpy(bitsOffset, data + 10, sizeof(*bitsOffset));
    memcpy(header, data + FILE_HEADER_SIZE, sizeof(*header));
    int depth = header->biBitCount;
    if(header->biSize < sizeof(*header) || header->biCompression != 0
            || (depth != 1 && depth != 4 && depth != 8 && depth != 24 && depth != 32)){
        return SPI_UNKNOWN_FORMAT;
    }
    return SPI_OK;
}

int GetPluginInfo(int infono, char *buf, int buflen){
    // Only infono 0, the plug-in's type, is asked for
    if(infono != 0 || buflen < 1){
        return 0;
    }
    snprintf(buf, buflen, "00IN");
    return strlen(buf);
}

int IsSupported(char *filename, void *dw){
    BITMAPINFOHEADER header;
    uint32_t bitsOffset;
    return readHeader(dw, SPI_HEAD_SIZE, &header, &bitsOffset) == SPI_OK;
}

int GetPictureInfo(char *buf, long len, unsigned int flag, PictureInfo *info){
    BITMAPINFOHEADER header;
    uint32_t bitsOffset;
    // Only pictures in memory are read
    if((flag & 7) != SPI_INPUT_MEMORY){
        return SPI_NOT_IMPLEMENTED;
    }
    int result = readHeader((unsigned char *)buf, len, &header, &bitsOffset);
    if(result == SPI_OK){
        memset(info, 0, sizeof(*info));
        info->width = header.biWidth;
        info->height = header.biHeight < 0 ? -header.biHeight : header.biHeight;
        info->colorDepth = header.biBitCount;
    }
    return result;
}

int GetPicture(char *buf, long len, unsigned int flag, void **bitmapInfo, void **bits,
        void *progress, long data){
    BITMAPINFOHEADER header;
    uint32_t bitsOffset;
    if((flag & 7) != SPI_INPUT_MEMORY){
        return SPI_NOT_IMPLEMENTED;
    }
    int result = readHeader((unsigned char *)buf, len, &header, &bitsOffset);
    if(result != SPI_OK){
        return result;
    }

    // Each row is padded to 4 bytes
    long height = header.biHeight < 0 ? -(long)header.biHeight : header.biHeight;
    long bitsSize = ((long)header.biWidth * header.biBitCount + 31) / 32 * 4 * height;
    long headerSize = (long)bitsOffset - FILE_HEADER_SIZE;
    if(header.biWidth <= 0 || height == 0 || headerSize < header.biSize || bitsOffset > len
            || bitsSize > len - bitsOffset){
        return SPI_BROKEN_DATA;
    }

    // Room for a whole palette, zeroed, in case the file's is shorter
    *bitmapInfo = calloc(headerSize + MAX_PALETTE_SIZE, 1);
    *bits = malloc(bitsSize);
    if(*bitmapInfo == NULL || *bits == NULL){
        free(*bitmapInfo);
        free(*bits);
        return SPI_NO_MEMORY;
    }
    memcpy(*bitmapInfo, buf + FILE_HEADER_SIZE, headerSize);
    memcpy(*bits, buf + bitsOffset, bitsSize);
    return SPI_OK;
}
