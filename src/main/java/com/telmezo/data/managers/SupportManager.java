package com.telmezo.data.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.telmezo.data.config.AppConfig;
import com.telmezo.data.config.AppEnvironment;
import com.telmezo.data.models.User;
import com.telmezo.data.util.FileUtil;
import com.telmezo.data.util.StringUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide all the methods required by support.
 * 
 * It provides methods like getSupportDetails, getLogs and so on.
 */
public class SupportManager {

    
    
    // ---------------------------------------------------------------------------------------------
    // - Properties
    // ---------------------------------------------------------------------------------------------
    
    protected final Context _context;
    protected final UserManager _userManager;
    protected final AppEnvironment _env;
    protected final AppConfig _config;
    protected final File _logsDir;
    protected final File _exportDir;
    protected final Logger _logger;
    
    
    
    // ---------------------------------------------------------------------------------------------
    // - Constructor
    // ---------------------------------------------------------------------------------------------
    
    public SupportManager(
        Context context,
        AppEnvironment env,
        AppConfig config,
        UserManager userManager,
        File logsDir
    ) {
        _context = context;
        _userManager = userManager;
        _env = env;
        _config = config;
        _logsDir = logsDir;
        // Export files use fixed names in the app cache directory. Each export overwrites the
        // previous one.
        _exportDir = context.getCacheDir();
        _logger = LoggerFactory.getLogger(SupportManager.class);
    }
    
    
    
    // ---------------------------------------------------------------------------------------------
    // - Public interface
    // ---------------------------------------------------------------------------------------------
    
    /**
     * Build the email intent to send an email to us, generated from final users.
     * 
     * @return observable emitting the intent
     */
    public Observable<Intent> createSupportEmailIntent() {
        // Observable.create runs this body on the subscribing thread. The body compresses logs on
        // disk, so subscribe off the main thread.
        return Observable.create(new ObservableOnSubscribe<Intent>() {
            @Override
            public void subscribe(ObservableEmitter<Intent> emitter) {
                Intent intent = _getSupportEmailIntent();
            
                if(intent != null) {
                    emitter.onNext(intent);
                    emitter.onComplete();
                } else {
                    // Reached only when _getSupportEmailAddress returns null. Log failures do not
                    // fail the intent.
                    emitter.onError(new Exception("Unable to build support email intent."));
                }
            }
        });
    }
    
    /**
     * Generate a single plain log file, uncompressed (not zipped). This method is
     * synchronous and can be executed only from background threads.
     * 
     * @return File
     */
    @SuppressLint("SetWorldReadable")
    public File getUncompressedLogs() throws Exception {
        File logFile = new File(_exportDir, "logs.txt");
        
        try {
            // listFiles returns null when the directory is missing or unreadable. That case is
            // reported like an empty directory.
            File[] logFiles = _logsDir.listFiles(new LogFileFilter());
            
            if(logFiles == null || logFiles.length == 0) {
                throw new Exception(
                    "No log files found in " + _logsDir.getAbsolutePath() + 
                    " (exists: " + _logsDir.exists() + " writable: " + _logsDir.canWrite() + " contains: " + StringUtil.implode(_logsDir.list(), " ") + ")"
                );
            }
            
            // Ensure the log files are sorted
            Arrays.sort(logFiles, new LogFileSorter());
    
            // Ensure the target file is empty
            logFile.delete();
            
            // Inject all log files into the output file
            for(int i = logFiles.length - 1; i >= 0; i--) {
                if(!FileUtil.appendFile(logFile, logFiles[i])) {
                    throw new Exception("unable to concat log files");
                }
            }
    
            // ownerOnly=false makes the file readable by every app, not just the owner.
            logFile.setReadable(true, false);
        } catch(Exception e) {
            // Every failure, including "no log files", is rethrown wrapped with the target path.
            throw new Exception("Unable to prepare uncompressed log file " + logFile.getAbsolutePath(), e);
        }
        
        return logFile;
    }
    
    /**
     * Generate a single zipped log file. This method is synchronous and can be 
     * executed only from background threads.
     * 
     * @return File, or null if not available
     */
    @SuppressLint("SetWorldReadable")
    public File getCompressedLogs() throws Exception {
        File uncompressedLogsFile = null;
        File compressedLogsFile = new File(_exportDir, "logs.txt.zip");
        
        try {
            // Generate the uncompressed log file
            uncompressedLogsFile = getUncompressedLogs();
            // getUncompressedLogs throws rather than returning null, so failures go to the catch
            // below.
            if(uncompressedLogsFile == null) {
                return null;
            }
            
            // Ensure the compressed log file doesn't exist
            if(compressedLogsFile.exists()) {
                compressedLogsFile.delete();
            }
            
            // Compress the logs
            if(!FileUtil.compressFile(compressedLogsFile, uncompressedLogsFile, "logs.txt")) {
                throw new Exception("unable to compress log file");
            }
    
            compressedLogsFile.setReadable(true, false);
        } catch(Exception e) {
            throw new Exception("Unable to prepare compressed log file", e);
        } finally {
            // Delete uncompressed log file, it we created it
            if(uncompressedLogsFile != null) {
                uncompressedLogsFile.delete();
            }
        }
        
        return compressedLogsFile;
    }
    
    /**
     * Generate an info string required by support.
     * 
     * @return string
     */
    public String getSupportDetails() {
        User loggedUser = _userManager.getLoggedUser();
        DisplayMetrics displayMetrics = _context.getResources().getDisplayMetrics();
        Runtime runtime = Runtime.getRuntime();
        
        StringBuilder out = new StringBuilder();
        out.append(
            "--- Info: do NOT touch please ---\n" +
            "App:      ")
            .append(_config != null ? _config.getAppCodename() + " " + _config.getAppVersion() + " (" + _config.getAppBuildNumber() + ") released " + _config.getAppReleaseDate() : "N/A")
            .append("\n" +
            "Env:      ")
            .append(_env != null ? _env.name() : "N/A")
            .append("\n" +
            "User:     ")
            .append(loggedUser != null ? loggedUser.getUserId() + (loggedUser.isVerified() ? " - VERIFIED" : " - NOT VERIFIED") : "N/A")
            .append("\n" +
            "Device:   brand = ")
                .append(Build.BRAND)
                .append(", model = ")
                .append(Build.MODEL)
                .append(", product = ")
                .append(Build.PRODUCT)
            .append("\n" +
            "Screen:   size = ")
                .append(displayMetrics.widthPixels)
                .append("x")
                .append(displayMetrics.heightPixels)
                .append(", density dpi = ")
                .append(displayMetrics.densityDpi)
            .append("\n" +
            "Mem:      max = ")
                .append(runtime.maxMemory() / 1024 / 1024)
                .append("MB")
            .append("\n" +
            "Arch:     ")
                .append(Build.CPU_ABI)
                .append(" / ")
                .append(Build.CPU_ABI2)
            .append("\n" +
            "OS:       API level ")
                .append(Build.VERSION.SDK_INT)
                .append(", version ")
                .append(Build.VERSION.RELEASE)
            .append("\n" +
            "Locale:   ")
                .append(Locale.getDefault().toString())
            .append("\n" +
            "Timezone: ")
                .append(TimeZone.getDefault().getID())
            .append("\n")
            .append(loggedUser != null && loggedUser.isPro() ? "Premium:  PRO" + "\n": "")
            .append(
            "---------------------------------");
        
        return out.toString();
    }
    
    
    
    // ---------------------------------------------------------------------------------------------
    // - Internals
    // ---------------------------------------------------------------------------------------------
    
    /**
     * Generate the compressed logs file and return info about any encountered error
     * 
     * @return first = file, second = error
     */
    private Pair<File, String> _getCompressedLogsWithError () {
        // Any export failure becomes stack-trace text instead of propagating. The file is null in
        // that case.
        File compressedLogs = null;
        StringWriter errorWriter = new StringWriter();
        
        try {
            compressedLogs = getCompressedLogs();
        } catch(Exception e) {
            compressedLogs = null;
            e.printStackTrace(new PrintWriter(errorWriter));
        }
        
        return new Pair<>(compressedLogs, errorWriter.toString());
    }
    
    /**
     * Generate the email intent to send support email
     */
    private Intent _getSupportEmailIntent () {
        String to = _getSupportEmailAddress();
        if(to == null) {
            return null;
        }
        
        String subject = _getSubject();
        String details = getSupportDetails ();
        String message = "How can we help you?\n\n\n\n\n\n\n" + details;
        Pair<File, String> compressedLogs = _getCompressedLogsWithError();
        
        // If we were not able to compress the logs, we will update the message 
        // with the error
        if(compressedLogs.second != null && !compressedLogs.second.isEmpty()) {
            message += "\n\n" + "--- Error: do NOT touch please ---\n" + compressedLogs.second + "----------------------------------\n";
        }
        
        // Append some spaces at the end of the message to get more space to
        // write the email and avoid users to unintentionally alter the content
        // of the message
        message += "\n\n\n";
        
        // Initialize the intent
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to email-capable apps.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ to });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        // Attach the compressed log file
        if(compressedLogs.first != null) {
            try {
                // getUriForFile throws if the file lies outside the paths configured for this
                // authority. The email is then sent without an attachment, and the reason is only
                // logged.
                emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(_context, _config.getAppPackageName() + ".fileprovider", compressedLogs.first));
                // Lets the receiving app read the attachment URI. setFlags replaces any flags set
                // earlier.
                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch(Exception e) {
                _logger.warn("Unable to attach zipped log file: " + e.getMessage ());
            }
        }
        
        return emailIntent;
    }
    
    /**
     * Provide the support email subject, including the app codename
     */
    protected String _getSubject() {
        // Overridable by subclasses. Requires a non-null _config.
        return "Acme " + _config.getAppCodename() + " Support";
    }
    
    /**
     * Provide the email where to send support email
     */
    protected String _getSupportEmailAddress() {
        // Returning null from an override makes the email observable fail.
        return "support@help.example";
    }
    
    
    
    // ---------------------------------------------------------------------------------------------
    // - Internal classes
    // ---------------------------------------------------------------------------------------------
    
    /**
     * FileFilter implementation which match log files.
     */
    private static class LogFileFilter implements FileFilter {
        public boolean accept(File file) {
            String fileName = file != null ? file.getName() : "";
            
            // A null file is treated as an empty name and rejected. Only names of the form
            // log.*.txt pass.
            return fileName.startsWith("log.") && fileName.endsWith(".txt");
        }
    }
    
    /**
     * Comparator class used to sort log files by filename.
     */
    private static class LogFileSorter implements Comparator<File> {
        public int compare(File a, File b) {
            String aName = a.getName();
            String bName = b.getName();
            
            // Case-sensitive lexicographic comparison with no numeric ordering.
            return aName.compareTo(bName);
        }
    }
}
