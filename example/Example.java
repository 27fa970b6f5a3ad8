/*
 * Reads one image, either a plain file or an entry inside an archive, through SPIConnector with
 * the plugins in target/spi. It prints the size, depth and colour count, turns the pixels sepia in
 * place and writes them as a PNG in the working directory.
 */
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import spic.ImageData;
import spic.ImageDataFactory;
import spic.ImageInfo;
import spic.SPIConnector;

/**
 * SPICの使用例です。画像ファイル、またはアーカイブとその中の画像ファイルを読み、
 * 画像情報を表示し、セピア調にしたPNGを書き出します。
 */
public class Example{

    /**
     * 使用例を実行します。
     * 
     * @param args 画像ファイルのパス、またはアーカイブのパスとその中の画像ファイルのパス
     * @throws Exception PNGを書き出せない場合
     */
    public static void main(String[] args) throws Exception{
        SPIConnector.setSpiDir("target/spi");

        // One argument is a plain file, two are an archive and the entry inside it
        String archivePath = args.length > 1 ? args[0] : null;
        String imagePath = args[args.length - 1];

        // A null archive path makes imagePath be read as a plain file.
        ImageInfo info = SPIConnector.getImageInfo(archivePath, imagePath);
        ImageData imageData = SPIConnector.getImageData(archivePath, imagePath);
        if(info == null || imageData == null){
            System.out.println("cannot read " + String.join(" ", args));
            return;
        }
        System.out.println("width " + info.getWidth() + ", height " + info.getHeight()
                + ", depth " + info.getDepth() + ", colours " + info.getColor());

        ImageDataFactory.toSepia(imageData);

        BufferedImage image = new BufferedImage(imageData.getWidth(), imageData.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        // The scan size is the width because the pixel array runs row by row from the top.
        image.setRGB(0, 0, imageData.getWidth(), imageData.getHeight(), imageData.getPixels(), 0,
                imageData.getWidth());
        // With two arguments args[0] is the archive, so the output is named after it, as in
        // images.tar.sepia.png.
        File output = new File(new File(args[0]).getName() + ".sepia.png");
        ImageIO.write(image, "png", output);
        System.out.println("wrote " + output);
    }

}
