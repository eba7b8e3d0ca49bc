/*
 * Shows each of two logo images centered on a black screen for three seconds, then a single text
 * line, and then hands control to the game. The constructor loads the images, switches to
 * full-screen mode and starts a thread on run, which repaints, sleeps, advances frame and, once
 * frame reaches 2, paints the text, releases the images and calls MySims.instance.startGame().
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Splash screen showing two logo images, then a loading message
public final class SplashCanvas extends Canvas implements Runnable {
    Image[] logoImages;
    int frame = 0;

    public SplashCanvas() {
        loadLogos();
        setFullScreenMode(true);
        new Thread(this).start();
    }
    
    private void loadLogos() {
        try {
            logoImages = new Image[2];
            for (int i = 0; i < 2; i++)
                logoImages[i] = Image.createImage(new StringBuffer().append("/logo").append(i + 1).append(".png").toString());
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("splashcanvas init error:").append(ex.toString()).toString());
        } 
    }

    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        // Indices 0 and 1 select a logo; frame reaches 2 before run clears logoImages, so later
        // paints draw only the text.
        if (frame < 2) {
            g.drawImage(logoImages[frame], g.getClipWidth() / 2, g.getClipHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
        } else {
            g.setColor(0xFFFFFF);
            g.drawString("\u8F7D\u5165\u4E2D...", g.getClipWidth() / 2, g.getClipHeight() / 2, Graphics.BOTTOM|Graphics.HCENTER);
        }
    }
    
    public final void run() {
        while (frame < 2) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
            }
        
            frame++;
            if (frame >= 2) {
                repaint();
                serviceRepaints();
                logoImages = null;
                MySims.instance.startGame();
            }
        }
    }
}
