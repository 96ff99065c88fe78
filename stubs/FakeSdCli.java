// Stand-in for stable-diffusion.cpp's sd-cli, which SdEngine runs from its native zip. Not the real
// generator: it reads the arguments SdEngine passes, prints "step i / N" progress lines and writes to
// --output a --width x --height PNG whose pixels are computed from the prompt. Runs with the JDK alone:
//   java stubs/FakeSdCli.java --prompt "..." --steps 20 --width 512 --height 512 --output out.png
// A missing --model file or --output ends with an error line and exit code 1.
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import java.util.HashMap;
import java.util.Map;

public class FakeSdCli {
  public static void main(String[] args) throws Exception {
    Map<String, String> a = new HashMap<>();
    for (int i = 0; i + 1 < args.length; i += 2) a.put(args[i], args[i + 1]);
    String out = a.get("--output"), model = a.get("--model");
    if (out == null || model == null || !new File(model).exists()) {
      System.out.println("error: model or output not found");
      System.exit(1);
    }
    int steps = Integer.parseInt(a.getOrDefault("--steps", "20"));
    int w = Integer.parseInt(a.getOrDefault("--width", "512")), h = Integer.parseInt(a.getOrDefault("--height", "512"));
    for (int i = 1; i <= steps; i++) System.out.println("step " + i + " / " + steps + " - 0.01s/step");
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    int seed = a.getOrDefault("--prompt", "").hashCode();
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) { seed = seed * 1103515245 + 12345; img.setRGB(x, y, (seed >>> 8) ^ (x << 16)); }
    ImageIO.write(img, "png", new File(out));
    System.out.println("save result image to '" + out + "'");
  }
}
