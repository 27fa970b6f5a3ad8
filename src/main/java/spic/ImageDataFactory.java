/*
 * Applies pixel effects to an ImageData: grey, sepia, negative, alpha capping, mosaic, colour-key
 * and mask transparency, and clipping. Each effect except clip reads the array from getPixels and
 * writes new ARGB values back into that same array, so it returns nothing. Channels are unpacked
 * and repacked with ImageData's static helpers. clip instead copies a rectangle into a new array
 * and wraps it in a new ImageData.
 */
package spic;

import java.awt.Color;

/**
 * {@code ImageData}クラスを操作、変更するためのファクトリクラスです。
 */
public class ImageDataFactory{
    
    /**
     * コンストラクタ
     */
    ImageDataFactory(){
        
    }
    
    /**
     * 指定の{@code ImageData}をモノクロ画像に変換します。
     * 
     * @param imageData 変換前のImageData
     */
    public static void toMonochro(ImageData imageData){
        int[] pixels = imageData.getPixels();
        
        for(int i=0; i<pixels.length; i++){
            int alpha = ImageData.getAlpha(pixels[i]);
            int red = ImageData.getRed(pixels[i]);
            int green = ImageData.getGreen(pixels[i]);
            int blue = ImageData.getBlue(pixels[i]);
            // Unweighted mean of the three channels, truncated; e.g. (30, 60, 90) gives 60. Alpha
            // is kept as read.
            int monochro = (red + green + blue)/3;
            
            pixels[i] = ImageData.createPixel(alpha, monochro, monochro, monochro);
        }
    }
    
    /**
     * 指定の{@code ImageData}をセピア調画像に変換します。
     * 
     * @param imageData 変換前のImageData
     */
    public static void toSepia(ImageData imageData){
        int[] pixels = imageData.getPixels();
        
        for(int i=0; i<pixels.length; i++){
            int alpha = ImageData.getAlpha(pixels[i]);
            int red = ImageData.getRed(pixels[i]);
            int green = ImageData.getGreen(pixels[i]);
            int blue = ImageData.getBlue(pixels[i]);
            
            // Luminance weights scaled by 1024: they sum to 1023, so the shift by 10 below keeps
            // avg within 0 to 254.
            int rp = 306;
            int gp = 601;
            int bp = 116;
            
            int avg = ((red*rp + green*gp + blue*bp) >> 10);
            
            // Tints the grey level with factors out of 256; e.g. white gives avg 254, then red
            // 238, green 198, blue 143.
            red = ((avg*240) >> 8);
            green = ((avg*200) >> 8);
            blue = ((avg*145) >> 8);
            
            pixels[i] = ImageData.createPixel(alpha, red, green, blue);
        }
    }
    
    /**
     * 指定の{@code ImageData}をネガポジ反転画像に変換します。
     * 
     * @param imageData 変換前のImageData
     */
    public static void toReverse(ImageData imageData){
        int[] pixels = imageData.getPixels();
        
        for(int i=0; i<pixels.length; i++){
            int alpha = ImageData.getAlpha(pixels[i]);
            int red = ImageData.getRed(pixels[i]);
            int green = ImageData.getGreen(pixels[i]);
            int blue = ImageData.getBlue(pixels[i]);

            red = 255 - red;
            green = 255 - green;
            blue = 255 - blue;
            
            pixels[i] = ImageData.createPixel(alpha, red, green, blue);
        }
    }
    
    /**
     * 指定の{@code ImageData}のアルファ値を一括指定の値にします。
     * <br>元画像に、より低いアルファ値のピクセルが含まれていた場合はその値を使用します。
     * 
     * @param imageData 変更対象となる{@code ImageData}
     * @param alpha アルファ値
     */
    public static void toAlpha(ImageData imageData, int alpha){
        int[] pixels = imageData.getPixels();
        
        for(int i=0; i<pixels.length; i++){
            int nowAlpha = ImageData.getAlpha(pixels[i]);
            
            // Only lowers alpha: a pixel already more transparent than the requested value is left
            // as it is. The mask keeps the RGB bits and replaces the top byte.
            if(alpha < nowAlpha){
                pixels[i] = (alpha<<24) | (pixels[i] & 0x00FFFFFF); 
            }
        }
    }
    
    /**
     * 指定の{@code ImageData}をモザイク化画像に変換します。
     * 
     * @param imageData 変換対象となる{@code ImageData}
     * @param level モザイクサイズ
     */
    public static void toMozaic(ImageData imageData, int level){
        
        // Sizes below 1 become 1, which keeps the loop step positive and leaves every pixel
        // unchanged.
        if(level < 1){
            level = 1;
        }
        
        int width = imageData.getWidth();
        int height = imageData.getHeight();
        
        int[] pixels = imageData.getPixels();
        
        // Walks level-by-level blocks whose top-left corner is (j, i); edge blocks are cut short,
        // e.g. width 5 and level 2 gives column blocks 0-1, 2-3 and 4.
        for(int i=0; i<height; i=i+level){
            for(int j=0; j<width; j=j+level){

                int baseAlpha = 0;
                int baseRed = 0;
                int baseGreen = 0;
                int baseBlue = 0;
                int count = 0;
                
                for(int k=0; k<level; k++){
                    for(int l=0; l<level; l++){
                        
                        // Skips parts of an edge block outside the image, so count holds only the
                        // pixels summed.
                        if( (j+l<width) && (i+k<height) ){
                            int pixel = pixels[(i+k) * width + (j+l)];
                            baseAlpha += ImageData.getAlpha(pixel);
                            baseRed += ImageData.getRed(pixel);
                            baseGreen += ImageData.getGreen(pixel);
                            baseBlue += ImageData.getBlue(pixel);
                            count++;
                        }
                        
                    }
                }
                
                // count is at least 1 because each block's corner lies inside the image; the
                // result is a truncated mean of all four channels, alpha included.
                if(count>0){
                    baseAlpha = baseAlpha/count;
                    baseRed = baseRed/count;
                    baseGreen = baseGreen/count;
                    baseBlue = baseBlue/count;
                }
                
                // A block is fully read before it is written and blocks do not overlap, so no
                // averaged value feeds another block.
                for(int k=0; k<level; k++){
                    for(int l=0; l<level; l++){
                        if( (j+l<width) && (i+k<height) ){
                            pixels[(i+k) * width + (j+l)] = ImageData.createPixel(baseAlpha, baseRed, baseGreen, baseBlue);
                        }
                    }
                }
                
            }
        }
        
    }
    
    /**
     * 指定の{@code Color}に該当するピクセルを透明に変更します。
     * <p>
     * 元画像のアルファ値は変更せず、該当するピクセルのみアルファ値を0x00に変更します。
     * 
     * @param imageData 変更対象となる{@code ImageData}
     * @param alphaColor 透明色
     */
    public static void toAlphaByColor(ImageData imageData, Color alphaColor){
        int[] imagePixels = imageData.getPixels();
        
        for(int i=0; i<imagePixels.length; i++){
            // getRGB includes the colour's alpha byte, so only pixels equal in all four channels
            // match.
            if(imagePixels[i] == alphaColor.getRGB()){
                imagePixels[i] = 0x00FFFFFF;
            }
        }
        
    }
    
    /**
     * 指定のマスク用{@code ImageData}を基に、透過画像に変換します。
     * <p>
     * すでに存在するアルファ値は無視され、マスク以下の明度のピクセルが透過ピクセルとなります。
     * ただし、完全透明（0x00）になるのは完全な黒明度のピクセルのみです。
     * また、マスク画像と対象画像の大きさは同じである必要があります。
     * 
     * @param imageData 対象となる{@code ImageData}
     * @param maskData マスク用{@code ImageData}
     */
    public static void toAlphaByMask(ImageData imageData, ImageData maskData){
        toAlphaByMask(imageData, maskData, false);
    }
    
    /**
     * 指定のマスク用{@code ImageData}を基に、透過画像に変換します。
     * <p>
     * すでに存在するアルファ値は無視され、マスク以下の明度のピクセルが透過ピクセルとなります。
     * ただし、完全透明（0x00）になるのは完全な黒明度のピクセルのみです。
     * また、マスク画像と対象画像の大きさは同じである必要があります。
     * 
     * @param imageData 対象となる{@code ImageData}
     * @param maskData マスク用{@code ImageData}
     * @param reverse trueならば、マスク画像の明度をマイナスマスクとして判定します。つまりはネガポジ反転です
     */
    public static void toAlphaByMask(ImageData imageData, ImageData maskData, boolean reverse){
        int[] imagePixels = imageData.getPixels();
        int[] maskPixels = maskData.getPixels();

        for(int i=0; i<imagePixels.length; i++){
            // The mask's red channel becomes the new alpha: black gives full transparency, white
            // full opacity. maskPixels must be at least as long as imagePixels.
            int alpha = ImageData.getRed(maskPixels[i]);
            
            if(reverse){
                // NOT of a 0 to 255 value leaves 255 minus that value in the low byte, which the
                // shift moves into alpha; e.g. 0x40 gives 0xBF.
                alpha = ~alpha;
            }
            
            imagePixels[i] = (alpha<<24) | (imagePixels[i] & 0x00FFFFFF);
            
        }
    }
    
    /**
     * 指定の{@code ImageData}をクリッピングした{@code ImageData}を返します。
     * x軸、y軸いずれかが0未満の場合は0、いずれかが画像からはみ出る場合は画像の端を終点とします。
     * <br>指定のクリッピング範囲が画像内に存在しない場合、nullを返します。
     * 
     * @param imageData 対象となる{@code ImageData}
     * @param x クリッピング範囲の左上座標X
     * @param y クリッピング範囲の左上座標Y
     * @param width クリッピング範囲の幅
     * @param height クリッピング範囲の高さ
     * @return クリッピングされた{@code ImageData}。
     *         ただし、指定のクリッピング範囲が画像内に存在しない場合は null を返します。
     */
    public static ImageData clip(ImageData imageData, int x, int y, int width, int height){
        // Right and bottom overshoot is cut first, then negative origins move to 0 and shrink the
        // size. E.g. on a 100-wide image, x = -10 and width 200 give width 110, then width 100 and
        // x 0.
        if(x + width > imageData.getWidth()){
            width = imageData.getWidth() - x;
        }
        if(y + height > imageData.getHeight()){
            height = imageData.getHeight() - y;
        }
        
        if(x < 0){
            width += x;
            x = 0;
        }
        if(y < 0){
            height += y;
            y = 0;
        }
        
        // A rectangle outside the image ends with width or height below 1, e.g. x = 120 on a
        // 100-wide image gives width -20, and null is returned.
        if(width < 1 || height < 1){
            return null;
        }
        
        int[] basePixels = imageData.getPixels();
        
        int[] newPixels = new int[width * height];
        
        for(int j=0; j<height; j++){
            for(int i=0; i<width; i++){
                // Row j of the copy comes from source row j + y starting at column x, with the
                // source width as stride.
                newPixels[j*width + i] = basePixels[(j+y) * imageData.getWidth() + (i+x)];
            }
        }
        
        return new ImageData(width, height, newPixels);
    }
    
}
