// Stand-in for the helmet camera device (not rebuilt, a plain working stand-in): its SD card, a folder
// given at start with front/ and rear/ sub-folders of JPEG photos (.JPG) and MJPEG videos (.AVI).
package standin.camera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/** The card folder: device paths, media lists, capacity, new files and the camera's picture source. */
final class Card {
    static final String[] DIRS = {"front", "rear"};
    private static final String DEVICE_ROOT = "mnt/sdcard/";
    /** Fixed card size in MB reported by TF_CAP. */
    static final long TOTAL_MB = 32768;

    private final File root;
    private volatile boolean present = true;
    private final byte[][] blank = new byte[2][];

    Card(File root) {
        this.root = root;
        makeDirs();
    }

    boolean isPresent() {
        return present;
    }

    void setPresent(boolean present) {
        this.present = present;
    }

    /** The card file of a device path "/mnt/sdcard/front/NAME" (or rear); null when it is not one. */
    File file(String devicePath) {
        if (!present || devicePath == null) return null;
        String p = devicePath;
        while (p.startsWith("/")) p = p.substring(1);
        if (!p.startsWith(DEVICE_ROOT)) return null;
        String[] parts = p.substring(DEVICE_ROOT.length()).split("/");
        if (parts.length != 2 || cameraOf(parts[0]) < 0 || parts[1].isEmpty() || parts[1].startsWith(".")) return null;
        return new File(new File(root, parts[0]), parts[1]);
    }

    static int cameraOf(String dir) {
        return Arrays.asList(DIRS).indexOf(dir);
    }

    static String devicePath(int camera, String name) {
        return "/" + DEVICE_ROOT + DIRS[camera] + "/" + name;
    }

    /** "mnt/sdcard/front/list.json" or the rear one, as MEDIA_FILE_LIST answers it. */
    static String listPath(int camera) {
        return DEVICE_ROOT + DIRS[camera] + "/list.json";
    }

    /** The camera's photos or videos, newest first (modification time, then name). */
    List<File> files(int camera, final String ext) {
        List<File> out = new ArrayList<File>();
        File[] all = present ? new File(root, DIRS[camera]).listFiles() : null;
        if (all == null) return out;
        for (File f : all) {
            if (f.isFile() && f.getName().toUpperCase().endsWith(ext)) out.add(f);
        }
        Collections.sort(out, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int c = Long.compare(b.lastModified(), a.lastModified());
                return c != 0 ? c : b.getName().compareTo(a.getName());
            }
        });
        return out;
    }

    /** The media list of one camera: FileInfo-shaped entries built from the folder now. */
    List<Entry> mediaList(int camera) {
        List<File> all = files(camera, ".JPG");
        all.addAll(files(camera, ".AVI"));
        List<Entry> out = new ArrayList<Entry>();
        for (File f : all) out.add(entry(camera, f));
        Collections.sort(out, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return b.fileEndTime.compareTo(a.fileEndTime);
            }
        });
        return out;
    }

    private Entry entry(int camera, File f) {
        Entry e = new Entry();
        e.name = f.getName();
        e.path = devicePath(camera, e.name);
        e.video = e.name.toUpperCase().endsWith(".AVI");
        e.type = e.name.contains("EME") ? 2 : 1;
        e.cameraType = String.valueOf(camera);
        e.size = f.length();
        int[] size = {0, 0};
        if (e.video) {
            try {
                Avi avi = Avi.open(f);
                e.frameRate = avi.fps();
                e.duration = avi.seconds(avi.frames());
                size = avi.frameCount() > 0 ? Avi.jpegSize(avi.frame(0)) : size;
                if (size[0] == 0) size = new int[]{avi.width, avi.height};
            } catch (IOException ex) {
                CameraStandIn.log("unreadable video " + f + ": " + ex.getMessage());
            }
        } else {
            size = Avi.jpegSize(f);
        }
        e.width = size[0];
        e.height = size[1];
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
        e.fileEndTime = fmt.format(new Date(f.lastModified()));
        e.createTime = fmt.format(new Date(f.lastModified() - e.duration * 1000L));
        return e;
    }

    /** Bytes of every file on the card. */
    long usedBytes() {
        return present ? du(root) : 0;
    }

    private static long du(File f) {
        if (f.isFile()) return f.length();
        long sum = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) sum += du(k);
        return sum;
    }

    /** Deletes the file of a device path; false when there is no such file. */
    boolean delete(String devicePath) {
        File f = file(devicePath);
        return f != null && f.isFile() && f.delete();
    }

    /** Empties the card and makes its front/rear folders again. */
    void format() {
        File[] kids = root.listFiles();
        if (kids != null) for (File k : kids) remove(k);
        makeDirs();
    }

    private static void remove(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) remove(k);
        if (!f.delete()) CameraStandIn.log("could not delete " + f);
    }

    private void makeDirs() {
        for (String d : DIRS) new File(root, d).mkdirs();
    }

    /** A new file name in the camera's folder: PREFIX_yyyyMMdd_HHmmss[_n]EXT. */
    File newFile(int camera, String prefix, String ext) {
        File dir = new File(root, DIRS[camera]);
        dir.mkdirs();
        String base = prefix + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File f = new File(dir, base + ext);
        for (int n = 1; f.exists(); n++) f = new File(dir, base + "_" + n + ext);
        return f;
    }

    /**
     * Picture number {@code i} of a camera: its photos in turn; with none, the first frames of its
     * videos in turn; with neither (or no card), a plain generated picture.
     */
    byte[] picture(int camera, int i) {
        List<File> photos = files(camera, ".JPG");
        if (!photos.isEmpty()) {
            try {
                return read(photos.get(i % photos.size()));
            } catch (IOException e) {
                CameraStandIn.log("unreadable photo: " + e.getMessage());
            }
        }
        List<File> videos = files(camera, ".AVI");
        for (int k = 0; k < videos.size(); k++) {
            try {
                Avi avi = Avi.open(videos.get((i + k) % videos.size()));
                if (avi.frameCount() > 0) return avi.frame(0);
            } catch (IOException e) {
                CameraStandIn.log("unreadable video: " + e.getMessage());
            }
        }
        return blank(camera);
    }

    private synchronized byte[] blank(int camera) {
        if (blank[camera] == null) {
            BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 360; y++) {
                for (int x = 0; x < 640; x++) {
                    int v = (x + y) * 255 / 1000;
                    img.setRGB(x, y, camera == 0 ? (v << 8 | 0x40) : (0x40 << 16 | v << 8));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            blank[camera] = out.toByteArray();
        }
        return blank[camera];
    }

    static byte[] read(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    static void write(File f, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** One media-list entry; the field names are the JSON keys the app's FileInfo reads. */
    static final class Entry {
        String name;
        String path;
        boolean video;
        int type;
        String cameraType;
        int frameRate;
        int width;
        int height;
        int duration;
        int offset;
        String createTime;
        String fileEndTime;
        long size;
    }
}
