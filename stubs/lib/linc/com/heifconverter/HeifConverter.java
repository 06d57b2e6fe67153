// Stand-in for HeifConverter (not served here): it decodes the picture from the stream and writes
// it in the app's cache as a JPEG of the given quality, then calls back with
// "path_to_converted_heic" mapped to the file's path.
package linc.com.heifconverter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class HeifConverter {
    public static final HeifConverter INSTANCE = new HeifConverter();

    private Context context;
    private InputStream input;
    private String outputFormat = ".jpg";
    private int outputQuality = 100;
    private String fileName = "converted";

    public HeifConverter useContext(Context context) {
        this.context = context;
        return this;
    }

    public HeifConverter fromInputStream(InputStream input) {
        this.input = input;
        return this;
    }

    public HeifConverter withOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
        return this;
    }

    public HeifConverter withOutputQuality(int outputQuality) {
        this.outputQuality = outputQuality;
        return this;
    }

    public HeifConverter saveFileWithName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /**
     * The file is kept either way: the app serves it.
     */
    public HeifConverter saveResultImage(boolean saveResultImage) {
        return this;
    }

    public void convert(Function1<Map<String, ?>, Unit> block) throws IOException {
        Bitmap bitmap;
        try (InputStream in = input) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) throw new IOException("the picture could not be decoded");
        File file = new File(context.getCacheDir(), fileName + outputFormat);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, outputQuality, out);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("path_to_converted_heic", file.getAbsolutePath());
        block.invoke(result);
    }
}
