/*
 * Stand-in for a Susie 00AM plug-in, in place of the Windows DLLs that cannot load here: finds
 * and unpacks the entries of uncompressed tar archives (ustar headers). Built into
 * target/spi/axtar.spi.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "spi.h"

/* Size of a tar block; each header takes one, and each entry's data is padded to whole blocks */
#define BLOCK_SIZE 512

/*
 * Reads the header at position: the entry's name (ustar prefix and name, 257 bytes with the
 * terminator) and the size of its data. Returns 0 at the end of the archive or on a read error.
 */
static int readHeader(FILE *fp, long position, char *name, long *size){
    unsigned char block[BLOCK_SIZE];
    char sizeField[13] = {0};
    if(fseek(fp, position, SEEK_SET) != 0 || fread(block, 1, BLOCK_SIZE, fp) != BLOCK_SIZE || block[0] == '\0'){
        return 0;
    }
    // Only POSIX ustar headers ("ustar" and a null) have a prefix; GNU ones use that room otherwise
    if(memcmp(block + 257, "ustar", 6) == 0 && block[345] != '\0'){
        snprintf(name, 257, "%.155s/%.100s", (char *)block + 345, (char *)block);
    }else{
        snprintf(name, 101, "%.100s", (char *)block);
    }
    // The size is 12 bytes of octal digits
    memcpy(sizeField, block + 124, 12);
    *size = strtol(sizeField, NULL, 8);
    return 1;
}

/*
 * Opens the archive and finds, from position on, the entry named name, or the entry at position
 * when name is NULL. Gives the entry's position and size, and leaves the file at its data.
 * Returns the open file, or NULL when there is no such entry.
 */
static FILE *findEntry(char *archive, long *position, char *name, long *size){
    char entryName[257];
    FILE *fp = fopen(archive, "rb");
    while(fp != NULL && readHeader(fp, *position, entryName, size)){
        if(name == NULL || strcmp(entryName, name) == 0){
            return fp;
        }
        *position += BLOCK_SIZE + (*size + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
    }
    if(fp != NULL){
        fclose(fp);
    }
    return NULL;
}

int GetPluginInfo(int infono, char *buf, int buflen){
    // Only infono 0, the plug-in's type, is asked for
    if(infono != 0 || buflen < 1){
        return 0;
    }
    snprintf(buf, buflen, "00AM");
    return strlen(buf);
}

int IsSupported(char *filename, void *dw){
    // The ustar magic stands at offset 257 of the first header
    return memcmp((char *)dw + 257, "ustar", 5) == 0;
}

int GetFileInfo(char *archive, long len, char *name, unsigned int flag, fileInfo *info){
    // Only archives in files are read; len is where the archive starts in the file
    if((flag & 7) != 0){
        return SPI_NOT_IMPLEMENTED;
    }
    long position = len;
    long size;
    FILE *fp = findEntry(archive, &position, name, &size);
    if(fp == NULL){
        return SPI_FILE_READ_ERROR;
    }
    fclose(fp);
    info->position = position;
    info->filesize = size;
    return SPI_OK;
}

int GetFile(char *archive, long position, char *dest, unsigned int flag, void *progress, long data){
    // Only an archive in a file, unpacked to memory: dest then receives the malloc'd bytes
    if((flag & 7) != 0 || (flag & 0x0700) != SPI_OUTPUT_MEMORY){
        return SPI_NOT_IMPLEMENTED;
    }
    long size;
    FILE *fp = findEntry(archive, &position, NULL, &size);
    if(fp == NULL){
        return SPI_FILE_READ_ERROR;
    }
    // Room for at least one byte, so that an empty entry is not a failed malloc
    unsigned char *bytes = malloc(size + 1);
    int result = SPI_NO_MEMORY;
    if(bytes != NULL){
        result = fread(bytes, 1, size, fp) == (size_t)size ? SPI_OK : SPI_FILE_READ_ERROR;
    }
    if(result == SPI_OK){
        *(void **)dest = bytes;
    }else{
        free(bytes);
    }
    fclose(fp);
    return result;
}
