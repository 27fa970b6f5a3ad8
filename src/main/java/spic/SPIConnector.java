package spic;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.imageio.ImageIO;

/**
 * SPIプラグインを通して画像を取得するためのクラスです。
 */
public class SPIConnector {
    
    /**
     * DLLのファイル名
     */
    private static final String DLL_NAME = "SPIConnector";

    static {
        // If loading fails, the error is only printed and the class still initialises. Every later
        // native call then throws UnsatisfiedLinkError.
        try{
            System.loadLibrary(DLL_NAME);
            
            // SPIディレクトリパスを初期化
            setSpiDir(".");
        }catch(UnsatisfiedLinkError e){
            System.err.println("[" + DLL_NAME + "エラー] " + DLL_NAME + ".dllが存在しません");
            e.printStackTrace();
        }
    }

    SPIConnector() {
        // 何もしない
    }

    /**
     * SPIディレクトリパスを設定します。
     * 
     * @param spiDir SPIプラグイン ディレクトリパス
     */
    static native void nativeSetSpiDir(byte[] spiDir);
    
    /**
     * 画像情報を取得します。
     * 
     * @param spi00AMPath SPI 00AM のパス
     * @param archivePath アーカイブファイル（書庫）のパス
     * @param spi00INPath SPI 00IN のパス
     * @param imagePath 画像ファイル、またはアーカイブファイル内部の画像ファイルのパス
     * @return 画像情報（幅・高さ・ビット深度・最近色数）[width, height, depth, color]
     */
    static native int[] nativeGetImageInfo(byte[] spi00AMPath, byte[] archivePath,
            byte[] spi00INPath, byte[] imagePath);
    
    /**
     * fileDataとfileNameから画像情報を取得します。
     * 
     * @param spi00INPath SPI 00IN のパス
     * @param fileName 画像ファイル名
     * @param fileData 画像ファイルデータ
     * @return 画像情報（幅・高さ・ビット深度・最近色数）[width, height, depth, color]
     */
    static native int[] nativeGetImageInfoFromFileData(byte[] spi00INPath, byte[] fileName,
            byte[] fileData);

    /**
     * 画像ピクセルデータを取得します。
     * 
     * @param spi00AMPath SPI 00AM のパス
     * @param archivePath アーカイブファイル(書庫)のパス
     * @param spi00INPath SPI 00IN のパス
     * @param imagePath 画像ファイル、またはアーカイブファイル内部の画像ファイルのパス
     * @return 画像ピクセルデータ
     */
    static native int[] nativeGetImagePixels(byte[] spi00AMPath, byte[] archivePath,
            byte[] spi00INPath, byte[] imagePath);
    
    /**
     * fileDataとfileNameから画像ピクセルデータを取得します。
     * 
     * @param spi00INPath SPI 00IN のパス
     * @param fileName 画像ファイル名
     * @param fileData 画像ファイルデータ
     * @return 画像ピクセルデータ
     */
    static native int[] nativeGetImagePixelsFromFileData(byte[] spi00INPath, byte[] fileName,
            byte[] fileData);
    
    /**
     * アーカイブ(書庫)内のファイルを取得します。
     * 
     * @param spi00AMPath SPI 00AM のパス
     * @param archivePath アーカイブファイル（書庫）のパス
     * @param filePath ファイルの名前
     * @return ファイルデータ
     */
    static native byte[] nativeGetFileBinary(byte[] spi00AMPath, byte[] archivePath, byte[] filePath);

    /**
     * SPIプラグインのディレクトリを設定します。
     * 
     * @param spiDir SPIプラグイン ディレクトリパス
     */
    public static void setSpiDir(String spiDir){
        // Java strings go to the native side as null-terminated Windows-31J bytes made by
        // getStringBytes.
        nativeSetSpiDir(getStringBytes(spiDir));
    }
    
    /**
     * 画像ファイル情報を取得します。
     * 
     * @param spi00AMPath SPI 00AM のパス
     * @param archivePath アーカイブファイル（書庫）のパス
     * @param spi00INPath SPI 00IN のパス
     * @param imagePath 画像ファイル、またはアーカイブファイル内部の画像ファイルのパス
     * @return 画像幅・高さ・ビット深度・最近色数を持つ{@code ImageInfo}
     */
    public static ImageInfo getImageInfo(String spi00AMPath, String archivePath, 
            String spi00INPath, String imagePath) {
        ImageInfo imageInfo = null;

        // Each argument may be null; getStringBytes passes null through as null. The index order
        // of the result is the one listed for nativeGetImageInfo.
        int[] infoData = nativeGetImageInfo(getStringBytes(spi00AMPath), getStringBytes(archivePath),
                getStringBytes(spi00INPath), getStringBytes(imagePath));

        // A null result from the native side means the image could not be read. It becomes a null
        // return here, not an exception.
        if (infoData != null) {
            imageInfo = new ImageInfo(infoData[0], infoData[1], infoData[2], infoData[3]);
        }

        return imageInfo;
    }

    /**
     * 画像ファイル情報を取得します。
     * 
     * @param archivePath アーカイブファイル（書庫）のパス
     * @param imagePath 画像ファイル、またはアーカイブファイル内部の画像ファイルのパス
     * @return 画像幅・高さ・ビット深度・最近色数を持つ{@code ImageInfo}
     */
    public static ImageInfo getImageInfo(String archivePath, String imagePath){
        return getImageInfo(null, archivePath, null, imagePath);
    }
    
    /**
     * 単一の画像ファイル（非アーカイブ画像）の情報を取得します。
     * 
     * @param imagePath 画像ファイル
     * @return 画像幅・高さ・ビット深度・最近色数を持つ{@code ImageInfo}
     */
    public static ImageInfo getImageInfo(String imagePath){
        return getImageInfo(null, imagePath);
    }
    
    /**
     * 画像ファイル情報を取得します。
     * 
     * @param fileInfo 画像ファイル情報
     * @return 画像幅・高さ・ビット深度・最近色数を持つ{@code ImageInfo}
     */
    public static ImageInfo getImageInfo(FileInfo fileInfo){
        // Passing a null fileInfo throws NullPointerException here.
        return getImageInfo(fileInfo.getSpi00AMPath(), fileInfo.getArchivePath(), 
                fileInfo.getSpi00INPath(), fileInfo.getImagePath());
    }
    
    /**
     * 画像ファイル情報を取得します。
     * 
     * @param spi00INPath SPI 00IN のパス
     * @param fileName 画像ファイル名
     * @param fileData 画像ファイルデータ
     * @return 画像幅・高さ・ビット深度・最近色数を持つ{@code ImageInfo}
     */
    public static ImageInfo getImageInfo(String spi00INPath, String fileName, byte[] fileData) {
        ImageInfo imageInfo = null;

        // fileData is passed as it is, without a terminator, unlike the string arguments.
        int[] infoData = nativeGetImageInfoFromFileData(getStringBytes(spi00INPath), 
                getStringBytes(fileName), fileData);

        if (infoData != null) {
            imageInfo = new ImageInfo(infoData[0], infoData[1], infoData[2], infoData[3]);
        }

        return imageInfo;
    }

    /**
     * 画像ファイル情報を取得します。
     * 
     * @param fileName 画像ファイル名
     * @param fileData 画像ファイルデータ
     * @return 画像幅・高さ・ビット深度・最近色数を持つ{@code ImageInfo}
     */
    public static ImageInfo getImageInfo(String fileName, byte[] fileData){
        return getImageInfo(null, fileName, fileData);
    }
    
    /**
     * 画像を取得します。
     * <p>
     * 正しくないpathが渡された場合やnullが渡された場合は、nullを返します。
     * また、正しくない画像ファイルが指定された場合、完全または不完全な画像化されていないImageを返すことがあります。
     * その際、変数imageがnullでない場合でも正常なImageではない可能性があります。
     * この場合、{@code image.getWidth(this)}などで-1などの不正なサイズが返されます。
     * そのため、呼び出し側のコードでImageのチェックを適時行うようにしてください。
     * 
     * @param spi00AMPath SPI 00AM のパス
     * @param archivePath アーカイブファイル（書庫）のパス
     * @param spi00INPath SPI 00IN のパス
     * @param imagePath 画像ファイル、またはアーカイブファイル内部の画像ファイルのパス
     * @return Imageを返します。（nullの場合があります）
     */
    public static Image getImage(String spi00AMPath, String archivePath, 
            String spi00INPath, String imagePath){
        Image image = null;

        // The info is fetched first because its width and height are needed to build the Image.
        // This means the native side is called twice for each image.
        ImageInfo imageInfo = getImageInfo(spi00AMPath, archivePath, spi00INPath, imagePath);
        
        if(imageInfo != null){
            int[] imagePixels = nativeGetImagePixels(getStringBytes(spi00AMPath), getStringBytes(archivePath), 
                    getStringBytes(spi00INPath), getStringBytes(imagePath));
            
            // An empty array is treated like null, and the method returns null.
            if (imagePixels != null && imagePixels.length > 0) {
                // createImage returns null when the pixel count does not equal width*height, so a
                // mismatch between the two native results gives null here.
                image = createImage(imageInfo.getWidth(),imageInfo.getHeight(),imagePixels);
            }
        }
        
        return image;
    }

    /**
     * 画像を取得します。
     * <p>
     * 正しくないpathが渡された場合やnullが渡された場合は、nullを返します。
     * また、正しくない画像ファイルが指定された場合、完全または不完全な画像化されていないImageを返すことがあります。
     * その際、変数imageがnullでない場合でも正常なImageではない可能性があります。
     * この場合、{@code image.getWidth(this)}などで-1などの不正なサイズが返されます。
     * そのため、呼び出し側のコードでImageのチェックを適時行うようにしてください。
     * 
     * @param archivePath アーカイブファイル（書庫）のパス
     * @param imagePath 画像ファイル、またはアーカイブファイル内部の画像ファイルのパス
     * @return Imageを返します。（nullの場合があります）
     */
    public static Image getImage(String archivePath, String imagePath){
        return getImage(null, archivePath, null, imagePath);
    }
    
    /**
     * Susieプラグインを使用して画像を取得します。
     * <p>
     * 正しくないpathが渡された場合やnullが渡された場合は、nullを返します。
     * また、正しくない画像ファイルが指定された場合、完全または不完全な画像化されていないImageを返すことがあります。
     * その際、変数imageがnullでない場合でも正常なImageではない可能性があります。
     * この場合、{@code image.getWidth(this)}などで-1などの不正なサイズが返されます。
     * そのため、呼び出し側のコードでImageのチェックを適時行うようにしてください。
     * 
     * @param imagePath 画像ファイルのパス
     * @return Imageを返します。（nullの場合があります）
     */
    public static Image getImage(String imagePath){
        return getImage(null, imagePath);
    }
    
    /**
     * Susieプラグインを使用して画像を取得します。
     * <p>
     * 正しくないpathが渡された場合やnullが渡された場合は、nullを返します。
     * また、正しくない画像ファイルが指定された場合、完全または不完全な画像化されていないImageを返すことがあります。
     * その際、変数imageがnullでない場合でも正常なImageではない可能性があります。
     * この場合、{@code image.getWidth(this)}などで-1などの不正なサイズが返されます。
     * そのため、呼び出し側のコードでImageのチェックを適時行うようにしてください。
     * 
     * @param fileInfo 画像ファイルのパスや各SPIのパスを含む{@code FileInfo}
     * @return Imageを返します。（nullの場合があります）
     */
    public static Image getImage(FileInfo fileInfo){
        return getImage(fileInfo.getSpi00AMPath(), fileInfo.getArchivePath(),
                fileInfo.getSpi00INPath(), fileInfo.getImagePath());
    }
    
    /**
     * 画像を取得します。
     * <p>
     * 正しくないpathが渡された場合やnullが渡された場合は、nullを返します。
     * また、正しくない画像ファイルが指定された場合、完全または不完全な画像化されていないImageを返すことがあります。
     * その際、変数imageがnullでない場合でも正常なImageではない可能性があります。
     * この場合、{@code image.getWidth(this)}などで-1などの不正なサイズが返されます。
     * そのため、呼び出し側のコードでImageのチェックを適時行うようにしてください。
     * 
     * @param spi00INPath SPI 00IN のパス
     * @param fileName ファイル名（相対パス）
     * @param fileData 画像ファイルデータ
     * @return Imageを返します。（nullの場合があります）
     */
    public static Image getImage(String spi00INPath, String fileName, byte[] fileData) {
        Image image = null;
        
        ImageInfo imageInfo = getImageInfo(spi00INPath, fileName, fileData);

        if (imageInfo != null) {
            int[] imagePixels = nativeGetImagePixelsFromFileData(getStringBytes(spi00INPath), 
                    getStringBytes(fileName), fileData);
            if (imagePixels != null && imagePixels.length > 0) {
                image = createImage(imageInfo.getWidth(), imageInfo.getHeight(), imagePixels);
            }
        }

        return image;
    }

    /**
     * 画像を取得します。
     * <p>
     * 正しくないpathが渡された場合やnullが渡された場合は、nullを返します。
     * また、正しくない画像ファイルが指定された場合、完全または不完全な画像化されていないImageを返すことがあります。
     * その際、変数imageがnullでない場合でも正常なImageではない可能性があります。
     * この場合、{@code image.getWidth(this)}などで-1などの不正なサイズが返されます。
     * そのため、呼び出し側のコードでImageのチェックを適時行うようにしてください。
     * 
     * @param fileName ファイル名（相対パス）
     * @param fileData 画像ファイルデータ
     * @return Imageを返します。（nullの場合があります）
     */
    public static Image getImage(String fileName, byte[] fileData){
        return getImage(null, fileName, fileData);
    }
    
    /**
     * imageioを使用して画像を取得します。
     * <p>
     * 画像ファイルが存在しない場合など、SPIを介さずに画像取得を行いたい場合に使用します。
     * <p>
     * 正しくないpathが渡された場合やnullが渡された場合、画像化できない場合、
     * IOExceptionが発生した場合は、nullを返します。
     * 
     * @param spi00AMPath SPI 00AM のパス
     * @param archivePath アーカイブファイル（書庫）のパス
     * @param imagePath 画像ファイル、またはアーカイブファイル内部の画像ファイルのパス
     * @return Imageを返します。（nullの場合があります）
     */
    public static Image getImageNoIF(String spi00AMPath, String archivePath, String imagePath){
        Image image = null;
        
        // This goes through the archive call even when archivePath is null. Whether that finds a
        // plain file depends on the native side.
        ByteArrayInputStream bais = getFileStream(spi00AMPath, archivePath, imagePath);
        
        if(bais != null){
            try {
                // ImageIO.read returns null when no reader knows the format, so a null result is
                // possible without any exception.
                image = ImageIO.read(bais);
                
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return image;
    }
    
    /**
     * imageioを使用して画像を取得します。
     * <p>
     * 画像ファイルが存在しない場合など、SPIを介さずに画像取得を行いたい場合に使用します。
     * <p>
     * 正しくないpathが渡された場合やnullが渡された場合、画像化できない場合、
     * IOExceptionが発生した場合は、nullを返します。
     * 
     * @param archivePath アーカイブファイル（書庫）のパス
     * @param imagePath 画像ファイル、またはアーカイブファイル内部の画像ファイルのパス
     * @return Imageを返します。（nullの場合があります）
     */
    public static Image getImageNoIF(String archivePath, String imagePath){
        return getImageNoIF(null, archivePath, imagePath);
    }
    
    /**
     * imageioを使用して画像を取得します。
     * <p>
     * 画像ファイルが存在しない場合など、SPIを介さずに画像取得を行いたい場合に使用します。
     * <p>
     * 正しくないpathが渡された場合やnullが渡された場合、画像化できない場合、
     * IOExceptionが発生した場合は、nullを返します。
     * 
     * @param fileInfo 画像ファイルのパスや各SPIのパスを含む{@code FileInfo}
     * @return Imageを返します。（nullの場合があります）
     */
    public static Image getImageNoIF(FileInfo fileInfo){
        return getImageNoIF(fileInfo.getSpi00AMPath(), fileInfo.getArchivePath(),
                fileInfo.getImagePath());
    }
    
    /**
     * ImageDataを取得します。
     * 
     * @param spi00AMPath SPI 00AM のパス
     * @param archivePath アーカイブファイル（書庫）のパス
     * @param spi00INPath SPI 00IN のパス
     * @param imagePath 画像ファイル、またはアーカイブファイル内部の画像ファイルのパス
     * @return ImageDataを返します。（nullの場合があります）
     */
    public static ImageData getImageData(String spi00AMPath, String archivePath, 
            String spi00INPath, String imagePath){
        ImageData imageData = null;

        ImageInfo imageInfo = getImageInfo(spi00AMPath, archivePath, spi00INPath, imagePath);
        
        if(imageInfo != null){
            int[] imagePixels = nativeGetImagePixels(getStringBytes(spi00AMPath), getStringBytes(archivePath), 
                    getStringBytes(spi00INPath), getStringBytes(imagePath));
            
            if (imagePixels != null && imagePixels.length > 0) {
                // The ImageData is built from the info and the pixel array. The pixel count is not
                // checked against width*height here.
                imageData = new ImageData(imageInfo, imagePixels);
            }
        }
        
        return imageData;
    }

    /**
     * ImageDataを取得します。
     * 
     * @param archivePath アーカイブファイル（書庫）のパス
     * @param imagePath 画像ファイル、またはアーカイブファイル内部の画像ファイルのパス
     * @return ImageDataを返します。（nullの場合があります）
     */
    public static ImageData getImageData(String archivePath, String imagePath){
        return getImageData(null, archivePath, null, imagePath);
    }
    
    /**
     * ImageDataを取得します。
     * 
     * @param imagePath 画像ファイルのパス
     * @return ImageDataを返します。（nullの場合があります）
     */
    public static ImageData getImageData(String imagePath){
        return getImageData(null, imagePath);
    }

    /**
     * ImageDataを取得します。
     * 
     * @param fileInfo 画像ファイルのパスや各SPIのパスを含む{@code FileInfo}
     * @return ImageDataを返します。（nullの場合があります）
     */
    public static ImageData getImageData(FileInfo fileInfo){
        return getImageData(fileInfo.getSpi00AMPath(), fileInfo.getArchivePath(),
                fileInfo.getSpi00INPath(), fileInfo.getImagePath());
    }
    
    /**
     * ImageDataを取得します。
     * 
     * @param spi00INPath SPI 00IN のパス
     * @param fileName ファイル名（相対パス）
     * @param fileData 画像ファイルデータ
     * @return ImageDataを返します。（nullの場合があります）
     */
    public static ImageData getImageData(String spi00INPath, String fileName, byte[] fileData) {
        ImageData imageData = null;
        
        ImageInfo imageInfo = getImageInfo(spi00INPath, fileName, fileData);

        if (imageInfo != null) {
            int[] imagePixels = nativeGetImagePixelsFromFileData(getStringBytes(spi00INPath), 
                    getStringBytes(fileName), fileData);
            
            if (imagePixels != null && imagePixels.length > 0) {
                imageData = new ImageData(imageInfo, imagePixels);
            }
        }

        return imageData;
    }
    

    /**
     * ImageDataを取得します。
     * 
     * @param fileName ファイル名（相対パス）
     * @param fileData 画像ファイルデータ
     * @return ImageDataを返します。（nullの場合があります）
     */
    public static ImageData getImageData(String fileName, byte[] fileData){
        return getImageData(null, fileName, fileData);
    }
    
    /**
     * アーカイブ(書庫)内のファイルを取得します。
     * 
     * @param spi00AMPath SPI 00AM のパス
     * @param archivePath アーカイブファイル（書庫）のパス
     * @param filePath ファイルの名前
     * @return ファイルデータ
     */
    public static byte[] getFileBinary(String spi00AMPath, String archivePath, String filePath){
        // Returns whatever the native side gives back, which may be null or an empty array.
        return nativeGetFileBinary(getStringBytes(spi00AMPath), getStringBytes(archivePath), getStringBytes(filePath));
    }

    /**
     * アーカイブ(書庫)内のファイルを取得します。
     * 
     * @param archivePath アーカイブファイル（書庫）のパス
     * @param filePath ファイルの名前
     * @return ファイルデータ
     */
    public static byte[] getFileBinary(String archivePath, String filePath){
        return getFileBinary(null, archivePath, filePath);
    }
    
    /**
     * アーカイブ(書庫)内のファイルを{@code ByteArrayInputStream}として取得します。
     * 
     * @param spi00AMPath SPI 00AM のパス
     * @param archivePath アーカイブファイル（書庫）のパス
     * @param filePath ファイルの名前
     * @return ファイルデータ
     */
    public static ByteArrayInputStream getFileStream(String spi00AMPath, String archivePath, String filePath){
        byte[] fileBytes = nativeGetFileBinary(getStringBytes(spi00AMPath), getStringBytes(archivePath), getStringBytes(filePath));
        
        ByteArrayInputStream bais = null;
        
        // An empty array is treated like null, and the method returns null rather than an empty
        // stream.
        if(fileBytes != null && fileBytes.length > 0){
            bais = new ByteArrayInputStream(fileBytes);
        }
        
        return bais;
    }
    
    /**
     * アーカイブ(書庫)内のファイルを{@code ByteArrayInputStream}として取得します。
     * 
     * @param archivePath アーカイブファイル（書庫）のパス
     * @param filePath ファイルの名前
     * @return ファイルデータ
     */
    public static ByteArrayInputStream getFileStream(String archivePath, String filePath){
        return getFileStream(null, archivePath, filePath);
    }
    
    /**
     * ピクセルデータを基に{@code Image}を生成します。
     * 
     * @param width 画像幅
     * @param height 画像高
     * @param imagePixels ピクセルデータ（TYPE_INT_ARGB形式のピクセルデータ）
     * @return 作成した{@code Image}
     */
    public static Image createImage(int width, int height, int[] imagePixels){
        Image image = null;
        
        // Returns null unless the array length is exactly width*height. For example, 4x3 needs 12
        // ints.
        if(imagePixels != null && imagePixels.length == width*height){
            // The scanline stride equals width, so the pixels must be packed row by row with no
            // padding.
            image = Toolkit.getDefaultToolkit().createImage(
                    new MemoryImageSource(width,height,imagePixels,0,width));
        }
        
        return image;
    }
    
    /**
     * {@code ImageData}を基に{@code Image}を生成します。
     * 
     * @param imageData 元となる{@code ImageData}
     * @return 作成した{@code Image}
     */
    public static Image createImage(ImageData imageData){
        Image image = null;
        
        // No length check is made here, unlike the other createImage. The pixel count must already
        // match the width and height of the ImageData.
        if(imageData != null && imageData.getPixels() != null){
            image = Toolkit.getDefaultToolkit().createImage(
                    new MemoryImageSource(imageData.getWidth(),imageData.getHeight(),imageData.getPixels(),0,imageData.getWidth()));
        }
        
        return image;
    }
    
    /**
     * 指定のStringのnull終端付きバイト文字列を返します。
     * <p>
     * 文字コードはWindows-31Jを使用し、
     * 空文字の場合は1バイトのnull文字（\0）を、nullの場合はnullを返します。
     * 
     * @param str 対象文字列
     * @return 文字列のバイト配列
     */
    private static byte[] getStringBytes(String str){
        byte[] bytes = null;
        byte[] nativeBytes = null;
        
        // Null stays null, so the native side can tell "not given" apart from an empty string.
        if(str != null){
            try{
                // Windows-31J is a standard Java charset. The catch is reached only if a runtime
                // lacks it, and the method then returns null.
                bytes = str.getBytes("Windows-31J");
            } catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }
        
        if(bytes != null){
            // One extra byte for the terminator, so an empty string becomes the single byte 0.
            nativeBytes = new byte[bytes.length+1];
            
            for(int i=0; i<bytes.length; i++){
                nativeBytes[i] = bytes[i];
            }
            // A new byte array is already filled with zeros; setting the last byte makes the
            // terminator explicit.
            nativeBytes[nativeBytes.length-1] = 0;
            
            return nativeBytes;
        }else{
            return nativeBytes;
        }
    }
}
