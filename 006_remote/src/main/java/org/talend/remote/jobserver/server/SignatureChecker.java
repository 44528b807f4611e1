package org.talend.remote.jobserver.server;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.talend.remote.jobserver.commons.migration.MigrationSignatureUtil;

/**
 * Checks the signature of job archives once the install's grace period is over and no valid migration token lets
 * unsigned jobs run. A checked archive must be signed in every entry by a certificate of the verification keystore
 * found on the class path at {@value #VERIFY_KEYSTORE}; without that keystore no signature can be verified, and
 * every checked archive is refused.
 */
public final class SignatureChecker {

    public enum JobArchiveSignatureCheck {
        ON_UPLOAD,
        ON_DEPLOY
    }

    static final String VERIFY_KEYSTORE = "org/talend/remote/jobserver/server/signature/job-vrfy.jks";

    private static final SignatureChecker INSTANCE = new SignatureChecker();

    private SignatureChecker() {
    }

    public static SignatureChecker getInstance() {
        return INSTANCE;
    }

    /**
     * Whether archives must be checked at this step: not when the checks are skipped, nor within the grace period
     * that starts at the install date, nor while the migration token is valid.
     */
    public boolean isActivated(JobArchiveSignatureCheck check) {
        if (TalendJobServer.skipSignatureCheck) {
            return false;
        }
        String installedTime = System.getProperty(TalendJobServer.SERVER_INSTALLED_TIME_KEY);
        Date installedDate = installedTime == null ? null : new Date(Long.parseLong(installedTime));
        return MigrationSignatureUtil.isNeedCheckSignature(installedDate,
                System.getProperty(TalendJobServer.EXECUTE_UNSIGNED_JOB_TOKEN_KEY));
    }

    public void checkJobSignature(String archivePath, String jobId) throws Exception {
        KeyStore trusted = loadVerifyKeystore();
        try (JarFile archive = new JarFile(archivePath, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = archive.entries(); entries.hasMoreElements();) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().toUpperCase().startsWith("META-INF/")) {
                    continue;
                }
                // the signature of an entry is verified while it is read
                try (InputStream in = archive.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // read to the end
                    }
                }
                if (!isSignedBy(entry.getCodeSigners(), trusted)) {
                    throw new SignatureException("The archive of job " + jobId + " is not signed by a trusted certificate: "
                            + entry.getName());
                }
            }
        }
    }

    private static boolean isSignedBy(CodeSigner[] signers, KeyStore trusted) throws Exception {
        if (signers != null) {
            for (CodeSigner signer : signers) {
                for (Certificate certificate : signer.getSignerCertPath().getCertificates()) {
                    if (trusted.getCertificateAlias(certificate) != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static KeyStore loadVerifyKeystore() throws Exception {
        try (InputStream in = SignatureChecker.class.getClassLoader().getResourceAsStream(VERIFY_KEYSTORE)) {
            if (in == null) {
                throw new SignatureException("No verification keystore: job signatures can't be verified");
            }
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(in, null);
            return keyStore;
        }
    }
}
