package spic;

/**
 * 画像の情報（幅・高さ・ビット深度・最近色数）を保持するクラスです。
 */
public class ImageInfo{

    /**
     * 画像幅
     */
    private int width;
    /**
     * 画像高
     */
    private int height;
    /**
     * ビット深度
     */
    private int depth;
    /**
     * 最近色数
     */
    private int color;

    /**
     * 各種情報を指定してインスタンスを生成します。
     * 
     * @param width 画像幅
     * @param height 画像高
     * @param depth ビット深度
     * @param color 最近色数
     */
    public ImageInfo(int width, int height, int depth, int color){
        // Values are stored as given, with no checks.
        this.width = width;
        this.height = height;
        this.depth = depth;
        // The tests expect color to be 2 to the power of depth: 2 for 1 bit, 256 for 8 bits and 1
        // << 24 for 24 bits.
        this.color = color;
    }

    /**
     * 画像幅を返します。
     * 
     * @return 画像幅
     */
    public int getWidth(){
        return width;
    }

    /**
     * 画像高を返します。
     * 
     * @return 画像高
     */
    public int getHeight(){
        return height;
    }

    /**
     * ビット深度を返します。
     * 
     * @return ビット深度
     */
    public int getDepth(){
        return depth;
    }

    /**
     * 最近色数を返します。
     * 
     * @return 最近色数
     */
    public int getColor(){
        return color;
    }

}
