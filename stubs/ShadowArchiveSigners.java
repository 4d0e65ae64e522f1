package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.CodeSigner;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for the part of Android's package manager that reads an archive's signers, which Robolectric can't at
 * sdk 35: the archive is parsed without GET_SIGNATURES, then its v1 signers' certificates, verified by JarFile, fill
 * in {@code signatures}.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchiveSigners extends ShadowApplicationPackageManager {
	@Implementation
	@Override
	protected PackageInfo getPackageArchiveInfo(String path, int flags) {
		PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
		if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
			Set<Signature> signatures = new LinkedHashSet<>();
			try (JarFile jar = new JarFile(path, true)) {
				for (JarEntry entry : Collections.list(jar.entries())) {
					jar.getInputStream(entry).readAllBytes(); // signers are known once read
					for (CodeSigner signer : entry.getCodeSigners() == null ? new CodeSigner[0] : entry.getCodeSigners()) {
						signatures.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
					}
				}
			} catch (Exception e) {
				return null;
			}
			info.signatures = signatures.toArray(new Signature[0]);
		}
		return info;
	}
}
