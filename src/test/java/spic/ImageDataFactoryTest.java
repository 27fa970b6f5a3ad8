/*
 * Unit tests for the in-place pixel filters, transparency, mosaic and clipping in
 * ImageDataFactory. Each test builds tiny ImageData objects from literal ARGB arrays, runs one
 * operation and compares the whole pixel array. The filters change the array they are given, so
 * every case builds a fresh image rather than reusing one.
 */
package spic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;

import org.junit.Test;

/**
 * {@code ImageDataFactory}のフィルタ・透過・モザイク・クリッピングのテストです。
 */
public class ImageDataFactoryTest{

    /**
     * 4x3の画像を作成します。各ピクセルの値はその添字です。
     * 
     * @return 作成した{@code ImageData}
     */
    private static ImageData indexImage(){
        // Each pixel holds its own index, y*4+x, so a result value shows which source pixel or
        // average it came from; alpha stays 0.
        int[] pixels = new int[12];
        for(int i=0; i<pixels.length; i++){
            pixels[i] = i;
        }
        return new ImageData(4, 3, pixels);
    }

    /**
     * モノクロ・セピア・ネガポジ反転がアルファ値を残して色を変えることを確認します。
     */
    @Test
    public void colourFiltersKeepAlpha(){
        // alpha 0x80, red 200, green 100, blue 50
        ImageData mono = new ImageData(1, 1, new int[]{0x80C86432});
        // The alpha byte 0x80 must come through unchanged while the colour channels become one
        // grey value.
        ImageDataFactory.toMonochro(mono);
        assertEquals(0x80747474, mono.getPixels()[0]);

        // avg = (200*306 + 100*601 + 50*116) >> 10 = 124; then 124*240>>8, 124*200>>8, 124*145>>8
        ImageData sepia = new ImageData(1, 1, new int[]{0x80C86432});
        ImageDataFactory.toSepia(sepia);
        assertEquals(0x80746046, sepia.getPixels()[0]);

        ImageData reverse = new ImageData(1, 1, new int[]{0x80C86432});
        ImageDataFactory.toReverse(reverse);
        // Each channel becomes 255 minus itself: 255-200=55 (0x37), 255-100=155 (0x9B), 255-50=205
        // (0xCD).
        assertEquals(0x80379BCD, reverse.getPixels()[0]);
    }

    /**
     * toAlphaがアルファ値を下げるだけで上げないことを確認します。
     */
    @Test
    public void toAlphaOnlyLowers(){
        ImageData imageData = new ImageData(2, 1, new int[]{0xFF102030, 0x40102030});
        // With a limit of 0x80, the first pixel drops from 0xFF to 0x80, while the second, already
        // at 0x40, is left as it is.
        ImageDataFactory.toAlpha(imageData, 0x80);
        assertArrayEquals(new int[]{0x80102030, 0x40102030}, imageData.getPixels());
    }

    /**
     * toAlphaByColorがARGBの完全一致ピクセルだけを透明な白にすることを確認します。
     */
    @Test
    public void toAlphaByColorMatchesWholeArgb(){
        ImageData imageData = new ImageData(3, 1, new int[]{0xFF0000FF, 0x800000FF, 0xFF00FF00});
        // Color.BLUE is 0xFF0000FF, so only the first pixel matches; the second has the same RGB
        // but alpha 0x80 and stays, as does the green one.
        ImageDataFactory.toAlphaByColor(imageData, Color.BLUE);
        assertArrayEquals(new int[]{0x00FFFFFF, 0x800000FF, 0xFF00FF00}, imageData.getPixels());
    }

    /**
     * toAlphaByMaskがマスクの赤の値をアルファ値にし、反転指定でその逆にすることを確認します。
     */
    @Test
    public void toAlphaByMaskWithAndWithoutReverse(){
        ImageData mask = new ImageData(3, 1, new int[]{0xFF000000, 0xFFFFFFFF, 0xFF404040});

        ImageData plain = new ImageData(3, 1, new int[]{0xFF112233, 0x00112233, 0x80112233});
        // The mask's red values 0x00, 0xFF and 0x40 replace each alpha, whatever it was, so the
        // fully transparent second pixel becomes opaque.
        ImageDataFactory.toAlphaByMask(plain, mask);
        assertArrayEquals(new int[]{0x00112233, 0xFF112233, 0x40112233}, plain.getPixels());

        ImageData reversed = new ImageData(3, 1, new int[]{0xFF112233, 0x00112233, 0x80112233});
        // Reversed, alpha is 255 minus the mask red: 255, 0 and 255-64=191 (0xBF).
        ImageDataFactory.toAlphaByMask(reversed, mask, true);
        assertArrayEquals(new int[]{0xFF112233, 0x00112233, 0xBF112233}, reversed.getPixels());
    }

    /**
     * toMozaicが右端・下端で欠けたブロックを存在するピクセルだけで平均することを確認します。
     */
    @Test
    public void toMozaicAveragesCutShortBlocks(){
        ImageData imageData = indexImage();
        ImageDataFactory.toMozaic(imageData, 3);
        // Blocks: columns 0-2 by rows 0-2, then column 3 by rows 0-2 (cut short on the right).
        // (0+1+2+4+5+6+8+9+10)/9 = 5 and (3+7+11)/3 = 7, in the blue channel.
        assertArrayEquals(new int[]{5, 5, 5, 7, 5, 5, 5, 7, 5, 5, 5, 7}, imageData.getPixels());

        // Level 2 cuts the last row short: rows 0-1 and row 2 alone.
        imageData = indexImage();
        ImageDataFactory.toMozaic(imageData, 2);
        // Averages are truncated: (0+1+4+5)/4=2, (2+3+6+7)/4=4, (8+9)/2=8 and (10+11)/2=10.
        assertArrayEquals(new int[]{2, 2, 4, 4, 2, 2, 4, 4, 8, 8, 10, 10}, imageData.getPixels());

        // A level below 1 leaves each pixel as it is.
        imageData = indexImage();
        ImageDataFactory.toMozaic(imageData, 0);
        assertArrayEquals(indexImage().getPixels(), imageData.getPixels());
    }

    /**
     * clipが範囲内のピクセルを複写し、元画像を変えないことを確認します。
     */
    @Test
    public void clipCopiesRange(){
        ImageData imageData = indexImage();
        // Starts at x=1, y=1 with width and height 2, so it takes indices 5, 6 from row 1 and 9,
        // 10 from row 2.
        ImageData clipped = ImageDataFactory.clip(imageData, 1, 1, 2, 2);
        assertEquals(2, clipped.getWidth());
        assertEquals(2, clipped.getHeight());
        assertArrayEquals(new int[]{5, 6, 9, 10}, clipped.getPixels());
        // The source array must not change, so clip copies pixels rather than sharing the array.
        assertArrayEquals(indexImage().getPixels(), imageData.getPixels());
    }

    /**
     * clipが各辺で画像の内側に切り詰められ、画像外の範囲ではnullになることを確認します。
     */
    @Test
    public void clipClampedAtEachEdge(){
        ImageData imageData = indexImage();

        // Right and bottom edges.
        ImageData clipped = ImageDataFactory.clip(imageData, 2, 1, 10, 10);
        assertEquals(2, clipped.getWidth());
        assertArrayEquals(new int[]{6, 7, 10, 11}, clipped.getPixels());

        // Left and top edges.
        clipped = ImageDataFactory.clip(imageData, -1, -2, 2, 4);
        assertEquals(1, clipped.getWidth());
        assertArrayEquals(new int[]{0, 4}, clipped.getPixels());

        // x=4 lies just past the right edge of a 4-wide image, so nothing is left to copy.
        assertNull(ImageDataFactory.clip(imageData, 4, 0, 1, 1));
        assertNull(ImageDataFactory.clip(imageData, 0, 3, 1, 1));
        // Columns -2..-1 lie wholly left of the image.
        assertNull(ImageDataFactory.clip(imageData, -2, 0, 2, 1));
    }

}
