import javax.microedition.lcdui.Image;

/**
 * The list icons; the art is not part of the program, so each is a blank image.
 */
public final class Icons {

    public static Image[] images = new Image[17];

    static {
        for (int i = 0; i < images.length; i++) {
            // Mutable images start white, one 12x12 image per icon slot.
            images[i] = Image.createImage(12, 12);
        }
    }
}
