import com.tencent.oasis.diff.AbstractProcessor;
import com.tencent.oasis.diff.DiffProcessor;
import com.tencent.oasis.diff.PatchProcessor;

/**
 * Example: makes a patch from an old and a new archive, then applies it to the old archive.
 * Arguments: oldApk newApk workDir patchPath resultPath
 */
public class DiffPatchExample {
    public static void main(String[] args) {
        DiffProcessor diffProcessor = new DiffProcessor(args[2], args[0], args[1]);
        check("diff", diffProcessor.diff());
        check("diff getOutput", diffProcessor.getOutput(args[3]));
        // Reads the patch that the diff step wrote to args[3], so it must run after that step
        // succeeds.
        PatchProcessor patchProcessor = new PatchProcessor(args[2], args[0], args[3]);
        check("patch", patchProcessor.patch());
        check("patch getOutput", patchProcessor.getOutput(args[4]));
    }

    private static void check(String step, int code) {
        System.out.println(step + ": " + code);
        // Any code other than ERR_OK exits with status 1, so later steps never run.
        if (code != AbstractProcessor.ERR_OK) {
            System.exit(1);
        }
    }
}
