/*
 * Loads an image through SPIConnector.getImageData from a FileInfo, edits its ARGB pixels, and
 * turns the result into an AWT Image with SPIConnector.createImage. Each method returns null when
 * loading fails, so no effect is applied to a missing or unreadable file. Pixel edits go through
 * the array getPixels returns and follow the colour-key and mask logic of ImageDataFactory, with
 * the differences noted below.
 */
package spic;

import java.awt.Color;
import java.awt.Image;

/**
 * AWT.Imageを操作、変更するためのファクトリクラスです。
 */
public class ImageFactory{
    
    /**
     * コンストラクタ
     */
    ImageFactory(){
        
    }
    
    /**
     * アルファ処理を行った画像を新規に作成します。
     * <br>この処理では指定した色の完全一致ピクセルを完全透明にします。
     * 
     * @param imageFileInfo 対象となる画像のファイル情報
     * @param alphaColor 透明色
     * @return 完全透過処理を行った後の{@code Image}を返します。
     */
    public static Image createAlphaImageByColor(FileInfo imageFileInfo, Color alphaColor){

        ImageData imageData = SPIConnector.getImageData(imageFileInfo);
        
        Image alphaImage = null;

        if(imageData != null){

            for(int i=0; i<imageData.getPixels().length; i++){
                // Exact ARGB match against getRGB, alpha included; matched pixels become fully
                // transparent white.
                if(imageData.getPixels()[i] == alphaColor.getRGB()){
                    imageData.getPixels()[i] = 0x00FFFFFF;
                }
            }

            alphaImage = SPIConnector.createImage(imageData);
        }
        
        return alphaImage;
    }
    
    /**
     * マスク画像を基に透過画像を新規作成します。
     * <br>すでに存在するアルファ値は無視されます。
     * また、透過ピクセルとなるのは完全な黒明度のピクセルのみです。
     * なお、マスク画像と対象画像の大きさは同じである必要があります。
     * 
     * @param imageFileInfo 対象となる画像のファイル情報
     * @param maskFileInfo マスクとなる画像のファイル情報
     * @return マスク画像を元に透過処理を行い作成した{@code Image}を返します。
     */
    public static Image createAlphaImageByMask(FileInfo imageFileInfo, FileInfo maskFileInfo){
        return createAlphaImageByMask(imageFileInfo, maskFileInfo, false);
    }
    
    /**
     * マスク画像を基に透過画像を新規作成します。
     * <br>すでに存在するアルファ値は無視されます。
     * また、透過ピクセルとなるのは初期状態では完全な黒明度のピクセルのみです。
     * なお、マスク画像と対象画像の大きさは同じである必要があります。
     * <P>
     * 反転フラグを有効にすると、マスク画像の明度を反転させて処理を行います。
     * つまりはネガポジ反転です。
     * クリッピングマスクを作成する場合は、このフラグを使うと良いでしょう。
     * 
     * @param imageFileInfo 対象となる画像のファイル情報
     * @param maskFileInfo マスクとなる画像のファイル情報
     * @param reverse trueならば、マスク画像の明度をマイナスマスクとして判定します。つまりはネガポジ反転です
     * @return マスク画像を元に透過処理を行い作成した{@code Image}を返します。
     */
    public static Image createAlphaImageByMask(FileInfo imageFileInfo, FileInfo maskFileInfo, boolean reverse){
        
        ImageData imageData = SPIConnector.getImageData(imageFileInfo);
        ImageData maskData = SPIConnector.getImageData(maskFileInfo);
        
        Image alphaImage = null;

        // Both images must load, or null is returned. The mask must have at least as many pixels
        // as the image.
        if(imageData != null && maskData != null){
            
            for(int i=0; i<imageData.getPixels().length; i++){
                
                // Takes the mask's lowest byte, the blue channel in ARGB layout, as the new alpha,
                // so black masks out and white keeps the pixel.
                int alpha = 0x000000FF & maskData.getPixels()[i];
                
                if(reverse){
                    // NOT leaves 255 minus the value in the low byte, so after the shift a mask
                    // value of 0x40 gives alpha 0xBF.
                    alpha = ~alpha;
                }
                
                imageData.getPixels()[i] = (alpha<<24) | (imageData.getPixels()[i] & 0x00FFFFFF);
            }

            alphaImage = SPIConnector.createImage(imageData);
            
        }
        
        return alphaImage;
    }
    
    /**
     * 元画像の指定範囲をクリッピングした画像を新規に作成します。
     * 
     * @param imageFileInfo 対象画像のファイル情報
     * @param x クリッピング範囲の左上座標X
     * @param y クリッピング範囲の左上座標Y
     * @param width クリッピング範囲の幅
     * @param height クリッピング範囲の高さ
     * @return クリッピングされた{@code Image}を返します。
     */
    public static Image createClippedImage(FileInfo imageFileInfo, int x, int y, int width, int height){
        ImageData imageData = SPIConnector.getImageData(imageFileInfo);
        
        Image clippedImage = null;
        
        if(imageData != null){
        
            // Unlike ImageDataFactory.clip the range is not trimmed to the image; it must lie
            // inside it, and width and height must not be negative.
            int[] clippedImagePixels = new int[width*height];
            
            int i=0;
            for(int loopY=y; loopY<y+height; loopY++){
                for(int loopX=x; loopX<x+width; loopX++){
                    // Source index is column plus row times source width; pixels are copied row by
                    // row in the order the new array expects.
                    clippedImagePixels[i] = imageData.getPixels()[loopX + loopY*imageData.getWidth()];
                    i++;
                }
            }
            
            clippedImage = SPIConnector.createImage(width, height, clippedImagePixels);
            
        }
        
        return clippedImage;
    }
    
}
