package spic;

/**
 * 画像のピクセルデータ（TYPE_INT_ARGB形式、上の行から順）を保持するクラスです。
 */
public class ImageData{

    /**
     * 画像幅
     */
    private int width;
    /**
     * 画像高
     */
    private int height;
    /**
     * ピクセルデータ
     */
    private int[] pixels;

    /**
     * 幅・高さ・ピクセルデータを指定してインスタンスを生成します。
     * 
     * @param width 画像幅
     * @param height 画像高
     * @param pixels ピクセルデータ（TYPE_INT_ARGB形式）
     */
    public ImageData(int width, int height, int[] pixels){
        // The array is kept as it is, not copied, so the filters can change it in place.
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /**
     * 画像情報とピクセルデータを指定してインスタンスを生成します。
     * 
     * @param info 画像の幅・高さを持つ{@code ImageInfo}
     * @param pixels ピクセルデータ（TYPE_INT_ARGB形式）
     */
    public ImageData(ImageInfo info, int[] pixels){
        // info must not be null. Only its width and height are kept; depth and colour count are
        // dropped.
        this(info.getWidth(), info.getHeight(), pixels);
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
     * ピクセルデータを返します。
     * 
     * @return ピクセルデータ（配列そのもの）
     */
    public int[] getPixels(){
        // Writes through this array change this image, which is what lets the filters work in
        // place.
        return pixels;
    }

    /**
     * ピクセルのアルファ値を返します。
     * 
     * @param pixel ARGBピクセル
     * @return アルファ値（0～255）
     */
    public static int getAlpha(int pixel){
        // The shift is signed, so a pixel with alpha 0x80 or more is negative and the sign bits
        // fill the top. For example, 0x80C86432 >> 24 is 0xFFFFFF80, and the mask leaves 0x80.
        return (pixel >> 24) & 0xFF;
    }

    /**
     * ピクセルの赤の値を返します。
     * 
     * @param pixel ARGBピクセル
     * @return 赤の値（0～255）
     */
    public static int getRed(int pixel){
        return (pixel >> 16) & 0xFF;
    }

    /**
     * ピクセルの緑の値を返します。
     * 
     * @param pixel ARGBピクセル
     * @return 緑の値（0～255）
     */
    public static int getGreen(int pixel){
        return (pixel >> 8) & 0xFF;
    }

    /**
     * ピクセルの青の値を返します。
     * 
     * @param pixel ARGBピクセル
     * @return 青の値（0～255）
     */
    public static int getBlue(int pixel){
        return pixel & 0xFF;
    }

    /**
     * 各値からARGBピクセルを作成します。
     * 
     * @param alpha アルファ値（0～255）
     * @param red 赤の値（0～255）
     * @param green 緑の値（0～255）
     * @param blue 青の値（0～255）
     * @return ARGBピクセル
     */
    public static int createPixel(int alpha, int red, int green, int blue){
        // Nothing is masked, so each value must be 0 to 255. Otherwise its extra bits spill into
        // the next channel: red 256 sets the lowest alpha bit.
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

}
