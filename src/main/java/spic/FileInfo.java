package spic;

/**
 * SPIConnectorがdllに渡すファイル情報をまとめたクラスです。
 * 
 */
public class FileInfo{

    /**
     * SPI 00AM のパス
     */
    private String spi00AMPath;
    /**
     * SPI 00IN のパス
     */
    private String spi00INPath;
    /**
     * アーカイブファイル（書庫）パス
     */
    private String archivePath;
    /**
     * 画像ファイルパス
     */
    private String imagePath;
    
    /**
     * デフォルトコンストラクタ
     */
    public FileInfo(){
        
    }
    
    /**
     * 画像ファイルパスを指定してインスタンスを生成します。
     * 
     * @param imagePath 画像ファイルパス
     */
    public FileInfo(String imagePath){
        // Only the image path is set; the three other paths stay null, so the native side gets no
        // SPI paths and no archive.
        this(null,null,null,imagePath);
    }

    /**
     * アーカイブファイル（書庫）のパスと、
     * 画像ファイル、またはアーカイブファイル内部の画像ファイルパスを指定してインスタンスを生成します。
     * 
     * @param archivePath アーカイブファイル（書庫）パス
     * @param imagePath 画像ファイル、またはアーカイブファイル内の画像ファイルパス
     */
    public FileInfo(String archivePath, String imagePath){
        // The SPI paths stay null. A non-null archivePath makes isFileInArchive return true, and
        // imagePath is then read as a path inside that archive.
        this(null,null,archivePath,imagePath);
    }
    
    /**
     * 各種ファイルパスを指定してインスタンスを生成します。
     * 
     * @param spi00AMPath SPI 00AM のパス
     * @param spi00INPath SPI 00IN のパス
     * @param archivePath アーカイブファイル（書庫）パス
     * @param imagePath 画像ファイル、またはアーカイブファイル内の画像ファイルパス
     */
    public FileInfo(String spi00AMPath, String spi00INPath, String archivePath, String imagePath){
        // Values are stored as given. Null means the path is not used, and no check is made that a
        // path exists.
        this.spi00AMPath = spi00AMPath;
        this.spi00INPath = spi00INPath;
        this.archivePath = archivePath;
        this.imagePath = imagePath;
    }

    /**
     * SPI 00AM のパスを返します。
     * 
     * @return SPI 00AM のパス
     */
    public String getSpi00AMPath(){
        return spi00AMPath;
    }

    /**
     * SPI 00AM のパスを設定します。
     * 
     * @param spi00AMPath SPI 00AM のパス
     */
    public void setSpi00AMPath(String spi00AMPath){
        this.spi00AMPath = spi00AMPath;
    }

    /**
     * SPI 00IN のパスを返します。
     * 
     * @return SPI 00IN のパス
     */
    public String getSpi00INPath(){
        return spi00INPath;
    }

    /**
     * SPI 00IN のパスを設定します。
     * 
     * @param spi00INPath SPI 00IN のパス
     */
    public void setSpi00INPath(String spi00INPath){
        this.spi00INPath = spi00INPath;
    }
    
    /**
     * アーカイブファイル（書庫）のパスを返します。
     * 
     * @return アーカイブファイル（書庫）のパス
     */
    public String getArchivePath(){
        return archivePath;
    }

    /**
     * アーカイブファイル（書庫）のパスを設定します。
     * 
     * @param archivePath アーカイブファイル（書庫）のパス
     */
    public void setArchivePath(String archivePath){
        this.archivePath = archivePath;
    }

    /**
     * 画像ファイルパスを返します。
     * 
     * @return 画像ファイルパス
     */
    public String getImagePath(){
        return imagePath;
    }
    
    /**
     * 画像ファイルパスを設定します。
     * アーカイブ内部画像を指す場合はアーカイブ内部のパス（相対パス）を指定します。
     * 
     * @param imagePath 画像ファイルパス
     */
    public void setImagePath(String imagePath){
         // The value is not checked against archivePath. Keeping the two consistent is up to the
         // caller.
         this.imagePath = imagePath;
    }
    
    /**
     * アーカイブ内部の画像ファイルパスを指すのかどうかを判定します。
     * @return アーカイブ内部の画像ファイルパスを指すならtrue
     */
    public boolean isFileInArchive(){
        // Only null is tested, so an empty archivePath still counts as an archive. imagePath plays
        // no part in this result.
        if(this.archivePath != null){
            return true;
        }else{
            return false;
        }
    }

}
