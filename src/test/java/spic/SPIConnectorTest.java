/*
 * Tests SPIConnector and ImageFactory reading real BMP, PNG and tar files through the plugins in
 * target/spi. A class-level setup draws three small images in memory, writes them to a temporary
 * folder and packs two of them into a tar with the system tar command. Every test starts with the
 * plugin folder set to target/spi, and results are compared with the pixels of the in-memory
 * images. Images read back as Image objects are turned into arrays with PixelGrabber so both forms
 * can be compared the same way.
 */
package spic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * {@code SPIConnector}と{@code ImageFactory}が、ライブラリと代替プラグイン（target/spi）を通して
 * 画像を読むことのテストです。テストデータは実行時に作成します。
 */
public class SPIConnectorTest{

    /**
     * テストデータのディレクトリ
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * 代替プラグインのディレクトリ
     */
    private static final String SPI_DIR = new File("target/spi").getAbsolutePath();

    /**
     * 24ビットBMP・PNGの元画像（5x3）
     */
    private static BufferedImage rgb;

    /**
     * 1ビットBMPの元画像（5x3、黒地に白1点）
     */
    private static BufferedImage binary;

    /**
     * 8ビットBMPの元画像（5x3、黒地に赤1点）
     */
    private static BufferedImage indexed;

    /**
     * テストデータのパスを返します。
     * 
     * @param name ファイル名
     * @return パス
     */
    private static String path(String name){
        // Every test file lives in the class-wide temporary folder, which is removed after all
        // tests.
        return new File(folder.getRoot(), name).getPath();
    }

    /**
     * BMP・PNGと、rgb.bmpとrgb.pngを含むtarを作成します。
     * 
     * @throws Exception 作成できない場合
     */
    @BeforeClass
    public static void createFiles() throws Exception{
        // Red is x*50 (0-200), green y*100 (0-200) and blue (x+y)*20 (0-120), so every channel
        // fits in a byte and (0,0) is the only black pixel.
        rgb = new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB);
        for(int y=0; y<3; y++){
            for(int x=0; x<5; x++){
                rgb.setRGB(x, y, (x*50) << 16 | (y*100) << 8 | (x+y)*20);
            }
        }
        binary = new BufferedImage(5, 3, BufferedImage.TYPE_BYTE_BINARY);
        // The white point at (1,1) is index 6 in row-major order; the mask tests rely on that.
        binary.setRGB(1, 1, 0xFFFFFFFF);
        indexed = new BufferedImage(5, 3, BufferedImage.TYPE_BYTE_INDEXED);
        indexed.setRGB(2, 1, 0xFFFF0000);

        ImageIO.write(rgb, "bmp", new File(path("rgb.bmp")));
        ImageIO.write(rgb, "png", new File(path("rgb.png")));
        ImageIO.write(binary, "bmp", new File(path("binary.bmp")));
        ImageIO.write(indexed, "bmp", new File(path("indexed.bmp")));
        // -C makes the entries be stored under their bare names, so tests can ask for "rgb.bmp"
        // inside images.tar.
        Process tar = new ProcessBuilder("tar", "-C", folder.getRoot().getPath(), "-cf", path("images.tar"),
                "rgb.bmp", "rgb.png").inheritIO().start();
        // An exit code other than 0 means the archive was not built, and the class fails here
        // instead of in each test.
        assertEquals(0, tar.waitFor());
        // A folder with no plugins, used to show that reading depends on the plugin folder.
        folder.newFolder("empty");
    }

    /**
     * 各テストの前に、プラグイン ディレクトリを代替プラグインのディレクトリに設定します。
     */
    @Before
    public void resetSpiDir(){
        // Some tests switch the plugin folder; resetting it before each one keeps a failed test
        // from leaving later tests on the empty folder.
        SPIConnector.setSpiDir(SPI_DIR);
    }

    /**
     * {@code BufferedImage}のARGBピクセルを返します。
     * 
     * @param image 対象画像
     * @return ピクセルデータ
     */
    private static int[] pixelsOf(BufferedImage image){
        // getRGB gives default ARGB ints row by row with scan size equal to the width, the same
        // layout as ImageData pixels.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /**
     * {@code Image}のARGBピクセルを{@code PixelGrabber}で取得します。
     * 
     * @param image 対象画像
     * @param width 画像幅
     * @param height 画像高
     * @return ピクセルデータ
     * @throws InterruptedException 取得が中断された場合
     */
    private static int[] grab(Image image, int width, int height) throws InterruptedException{
        int[] pixels = new int[width*height];
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
        // grabPixels returns true only when every pixel has been delivered.
        assertEquals(true, grabber.grabPixels());
        return pixels;
    }

    /**
     * プラグイン ディレクトリの設定が読み込みに使われることを確認します。
     */
    @Test
    public void setSpiDirChoosesThePluginFolder(){
        SPIConnector.setSpiDir(path("empty"));
        // The same file gives null with no plugins and reads once target/spi is set again, so the
        // folder is looked up when the read happens.
        assertNull(SPIConnector.getImageInfo(path("rgb.bmp")));
        SPIConnector.setSpiDir(SPI_DIR);
        assertNotNull(SPIConnector.getImageInfo(path("rgb.bmp")));
    }

    /**
     * ファイルとメモリ上のファイルデータから、幅・高さ・ビット深度・色数が得られることを確認します。
     * 
     * @throws Exception 読めない場合
     */
    @Test
    public void getImageInfoGivesSizeDepthAndColours() throws Exception{
        ImageInfo info = SPIConnector.getImageInfo(path("rgb.bmp"));
        // A 24-bit image reports 1<<24 = 16777216 colours.
        assertArrayEquals(new int[]{5, 3, 24, 1 << 24},
                new int[]{info.getWidth(), info.getHeight(), info.getDepth(), info.getColor()});

        // The same values must come from the file's bytes in memory as from the file on disk.
        info = SPIConnector.getImageInfo("rgb.bmp", Files.readAllBytes(new File(path("rgb.bmp")).toPath()));
        assertArrayEquals(new int[]{5, 3, 24, 1 << 24},
                new int[]{info.getWidth(), info.getHeight(), info.getDepth(), info.getColor()});
    }

    /**
     * getImageが元画像のピクセルを持つ{@code Image}を返すことを確認します。
     * 
     * @throws Exception 読めない場合
     */
    @Test
    public void getImageGivesSourcePixels() throws Exception{
        Image image = SPIConnector.getImage(path("rgb.bmp"));
        // A 24-bit BMP loses nothing, so the pixels read back equal the drawn ones exactly.
        assertArrayEquals(pixelsOf(rgb), grab(image, 5, 3));

        byte[] fileData = Files.readAllBytes(new File(path("rgb.bmp")).toPath());
        assertArrayEquals(pixelsOf(rgb), grab(SPIConnector.getImage("rgb.bmp", fileData), 5, 3));
    }

    /**
     * getImageDataが元画像のピクセルを上の行から返すことを確認します。
     */
    @Test
    public void getImageDataGivesSourcePixels(){
        ImageData imageData = SPIConnector.getImageData(path("rgb.bmp"));
        assertEquals(5, imageData.getWidth());
        assertArrayEquals(pixelsOf(rgb), imageData.getPixels());
    }

    /**
     * getImageNoIFがImageIOで、ファイルとアーカイブ内のファイルを読むことを確認します。
     */
    @Test
    public void getImageNoIFReadsThroughImageIO(){
        // The PNG, which the plugins in target/spi do not accept, is read here through ImageIO.
        BufferedImage plain = (BufferedImage)SPIConnector.getImageNoIF(null, path("rgb.png"));
        assertArrayEquals(pixelsOf(rgb), pixelsOf(plain));

        BufferedImage inArchive = (BufferedImage)SPIConnector.getImageNoIF(
                new FileInfo(path("images.tar"), "rgb.png"));
        assertArrayEquals(pixelsOf(rgb), pixelsOf(inArchive));
    }

    /**
     * getFileBinaryとgetFileStreamがアーカイブ内のファイルをそのまま取り出すことを確認します。
     * 
     * @throws Exception 読めない場合
     */
    @Test
    public void getFileBinaryUnpacksEntry() throws Exception{
        byte[] expected = Files.readAllBytes(new File(path("rgb.png")).toPath());
        assertArrayEquals(expected, SPIConnector.getFileBinary(path("images.tar"), "rgb.png"));
        // The stream must give the same bytes as getFileBinary, the entry exactly as stored.
        assertArrayEquals(expected, SPIConnector.getFileStream(path("images.tar"), "rgb.png").readAllBytes());
    }

    /**
     * createImageがピクセルから{@code Image}を作り、ピクセル数が合わない場合はnullを返すことを確認します。
     * 
     * @throws Exception 読めない場合
     */
    @Test
    public void createImageFromPixels() throws Exception{
        // Alpha values 0xFF, 0x80, 0x00 and 0x40 check that alpha is kept as given.
        int[] pixels = {0xFF112233, 0x80445566, 0x00778899, 0xFFFFFFFF, 0xFF000000, 0x40A0B0C0};
        assertArrayEquals(pixels, grab(SPIConnector.createImage(3, 2, pixels), 3, 2));
        assertArrayEquals(pixels, grab(SPIConnector.createImage(new ImageData(3, 2, pixels)), 3, 2));
        // A 2x2 size needs 4 pixels but the array has 6, so no image is made.
        assertNull(SPIConnector.createImage(2, 2, pixels));
    }

    /**
     * アーカイブ内の画像が、ファイルの画像と同じ情報・ピクセルで読めることを確認します。
     */
    @Test
    public void entryInsideTarReadsLikePlainFile(){
        ImageInfo info = SPIConnector.getImageInfo(path("images.tar"), "rgb.bmp");
        // The entry reports 24-bit depth like the plain rgb.bmp.
        assertEquals(24, info.getDepth());
        assertArrayEquals(pixelsOf(rgb), SPIConnector.getImageData(path("images.tar"), "rgb.bmp").getPixels());
    }

    /**
     * {@code FileInfo}で指定したプラグインが、プラグイン ディレクトリに無くても使われることを確認します。
     */
    @Test
    public void pluginsNamedInFileInfoAreUsed(){
        SPIConnector.setSpiDir(path("empty"));
        // Both plugins are named by full path, so the read works although the plugin folder is
        // empty.
        FileInfo fileInfo = new FileInfo(SPI_DIR + "/axtar.spi", SPI_DIR + "/ifbmp.spi",
                path("images.tar"), "rgb.bmp");
        assertArrayEquals(pixelsOf(rgb), SPIConnector.getImageData(fileInfo).getPixels());
        // Without plugins named, the empty folder has nothing that can read the tar, so the result
        // is null.
        assertNull(SPIConnector.getImageData(new FileInfo(path("images.tar"), "rgb.bmp")));
    }

    /**
     * 1ビット・8ビットのパレット付きBMPが、その深度・色数とパレットの色で読めることを確認します。
     */
    @Test
    public void palettedBitmapsReadThroughPalette(){
        ImageInfo info = SPIConnector.getImageInfo(path("binary.bmp"));
        // One bit gives 2 colours; the pixels must match the palette colours, black and white.
        assertArrayEquals(new int[]{1, 2}, new int[]{info.getDepth(), info.getColor()});
        assertArrayEquals(pixelsOf(binary), SPIConnector.getImageData(path("binary.bmp")).getPixels());

        info = SPIConnector.getImageInfo(path("indexed.bmp"));
        // Eight bits give a 256-entry palette.
        assertArrayEquals(new int[]{8, 256}, new int[]{info.getDepth(), info.getColor()});
        assertArrayEquals(pixelsOf(indexed), SPIConnector.getImageData(path("indexed.bmp")).getPixels());
    }

    /**
     * 存在しないファイル・エントリ、どのプラグインも受け付けないファイルでnullが返ることを確認します。
     */
    @Test
    public void unreadableFilesGiveNull(){
        assertNull(SPIConnector.getImageInfo(path("missing.bmp")));
        assertNull(SPIConnector.getImage(path("missing.bmp")));
        assertNull(SPIConnector.getFileBinary(path("images.tar"), "missing.bmp"));
        assertNull(SPIConnector.getImageData(path("images.tar"), "missing.bmp"));
        // No plugin in target/spi accepts PNG, so getImageData gives null where getImageNoIF
        // succeeds.
        assertNull(SPIConnector.getImageData(path("rgb.png")));
        // rgb.bmp is given as the archive, and a bitmap cannot be opened as one.
        assertNull(SPIConnector.getImageNoIF(path("rgb.bmp"), "rgb.png"));
    }

    /**
     * createAlphaImageByColorが指定色のピクセルだけを透明にすることを確認します。
     * 
     * @throws Exception 読めない場合
     */
    @Test
    public void createAlphaImageByColorClearsThatColour() throws Exception{
        int[] expected = pixelsOf(rgb);
        // Only index 0, at (0,0), is black, and the cleared pixel becomes transparent white.
        expected[0] = 0x00FFFFFF;
        Image image = ImageFactory.createAlphaImageByColor(new FileInfo(path("rgb.bmp")), Color.BLACK);
        assertArrayEquals(expected, grab(image, 5, 3));
    }

    /**
     * createAlphaImageByMaskがマスクの明度をアルファ値にし、反転指定でその逆にすることを確認します。
     * 
     * @throws Exception 読めない場合
     */
    @Test
    public void createAlphaImageByMaskWithAndWithoutReverse() throws Exception{
        // The mask is black but for a white pixel at index 6
        int[] plain = pixelsOf(rgb);
        int[] reversed = pixelsOf(rgb);
        for(int i=0; i<plain.length; i++){
            // The white mask pixel gives alpha 0xFF at index 6 and black gives 0 elsewhere;
            // reversed swaps them. RGB is kept.
            plain[i] = (i == 6 ? 0xFF000000 : 0) | (plain[i] & 0x00FFFFFF);
            reversed[i] = (i == 6 ? 0 : 0xFF000000) | (reversed[i] & 0x00FFFFFF);
        }
        FileInfo image = new FileInfo(path("rgb.bmp"));
        FileInfo mask = new FileInfo(path("binary.bmp"));
        assertArrayEquals(plain, grab(ImageFactory.createAlphaImageByMask(image, mask), 5, 3));
        assertArrayEquals(reversed, grab(ImageFactory.createAlphaImageByMask(image, mask, true), 5, 3));
    }

    /**
     * createClippedImageが指定範囲のピクセルの画像を作ることを確認します。
     * 
     * @throws Exception 読めない場合
     */
    @Test
    public void createClippedImageCopiesRange() throws Exception{
        // The range x=1, y=1, 3 wide and 2 high fits inside the 5x3 image, so no edge is clamped.
        Image image = ImageFactory.createClippedImage(new FileInfo(path("rgb.bmp")), 1, 1, 3, 2);
        assertArrayEquals(pixelsOf(rgb.getSubimage(1, 1, 3, 2)), grab(image, 3, 2));
    }

}
