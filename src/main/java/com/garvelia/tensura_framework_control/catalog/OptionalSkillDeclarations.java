/*
 * Decides whether one known static field read, on a fixed owner class of an optional mod, may be
 * answered from registry facts instead of by reflection. resolve fits the symbolic-resolver slot
 * of DeclaredSkillReferences. Reads of other owners stay unhandled, and other fields of the owner
 * are reported and skipped. The known field is answered only after the source JAR and both class
 * files match pinned SHA-256 hashes, and the registry entry matches the expected id exactly.
 * Source checks are cached per referring class and read class bytes as resources without loading
 * the classes. Every failure becomes an unavailable Source carrying a reason.
 */
package com.garvelia.tensura_framework_control.catalog;

import dev.architectury.platform.Mod;
import dev.architectury.platform.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Locks the only Ascension-native declaration admitted by the catalog.
 *
 * <p>Every fact that grants entry to optional code is checked before class loading: the source JAR,
 * the owner class and the referrer class are pinned by SHA-256 hashes.</p>
 */
final class OptionalSkillDeclarations {
	static final String OWNER = "com/simplygray/tensuraaddon/compat/IronsSpellbooksCompat";
	static final String FIELD = "MAGIC_SCRIBE";
	static final String DESCRIPTOR = "Ldev/architectury/registry/registries/RegistrySupplier;";
	static final String SKILL = "ascension:magic_scribe";
	static final String REFERRER = "com.simplygray.tensuraaddon.race.djinn.WhisperDjinnRace";
	/**
	 * This is 64 MiB. Empty or larger files are rejected before any byte is hashed.
	 */
	private static final long MAX_SOURCE_JAR_BYTES = 64L * 1024L * 1024L;
	/**
	 * These are compared as strings with the lowercase hex produced by HexFormat.of(), so the case
	 * must match.
	 */
	private static final String JAR_SHA = "e60daf54c5728a900c65a49bb34723f7b20b4b3efb856a25bae44714cebb35b6";
	private static final String OWNER_SHA = "923a22c230a09a9c51b64701daf0dfffe38d4145c3477f8535d0eda36f11d264";
	private static final String REFERRER_SHA = "8d66d13983218a8687ad2da4148f85bbbb59efe4c32ef9fc885f7f22f545a84c";

	/**
	 * Holds either computed hashes or a reason. verified needs an empty reason and all three
	 * hashes equal, so unavailable(...) always fails and known() always passes.
	 */
	record Source(String jar, String owner, String referrer, String unavailable) {
		static Source known() { return new Source(JAR_SHA, OWNER_SHA, REFERRER_SHA, ""); }
		static Source unavailable(final String reason) { return new Source("", "", "", reason); }
		boolean verified() {
			return unavailable.isEmpty() && JAR_SHA.equals(jar)
					&& OWNER_SHA.equals(owner) && REFERRER_SHA.equals(referrer);
		}
	}

	/** The runtime registration facts of a skill id. */
	record Registered(String nativeId, String registryId, Object value) { }

	private OptionalSkillDeclarations() { }

	/**
	 * Opens a resource such as a/b/C.class. A null stream means absent, which classHash turns into
	 * an empty hash that never verifies.
	 */
	@FunctionalInterface
	interface ClassResources {
		InputStream open(String resourceName) throws Exception;
	}

	/**
	 * inspectSource catches its own failures, so unavailable results are cached per referrer just
	 * like verified ones.
	 */
	private static final ClassValue<Source> SOURCES = new ClassValue<>() {
		@Override
		protected Source computeValue(final Class<?> referrer) {
			return inspectSource(referrer);
		}
	};

	static DeclaredSkillReferences.StaticRead resolve(final Class<?> referrer,
	                                                  final DeclaredSkillReferences.StaticField field,
	                                                  final Function<String, Registered> registered,
	                                                  final Consumer<String> unsupported) {
		// Other owners return unhandled, so the reflective read proceeds for them.
		if (!OWNER.equals(field.owner())) { return DeclaredSkillReferences.StaticRead.unhandled(); }
		if (FIELD.equals(field.name()) && DESCRIPTOR.equals(field.descriptor())) {
			return resolve(field, SOURCES.get(referrer), registered, unsupported);
		}
		/*
		 * Any other field of the optional owner is reported and skipped instead of being read
		 * reflectively.
		 */
		return unsupported(unsupported, "Unknown optional Ascension field shape: "
				+ field.name() + field.descriptor());
	}

	/**
	 * This overload takes a precomputed Source and repeats the owner and shape checks, so it stays
	 * correct when called directly.
	 */
	static DeclaredSkillReferences.StaticRead resolve(final DeclaredSkillReferences.StaticField field,
	                                                  final Source source,
	                                                  final Function<String, Registered> registered,
	                                                  final Consumer<String> unsupported) {
		if (!OWNER.equals(field.owner())) { return DeclaredSkillReferences.StaticRead.unhandled(); }
		if (!FIELD.equals(field.name()) || !DESCRIPTOR.equals(field.descriptor())) {
			return unsupported(unsupported, "Unknown optional Ascension field shape: "
					+ field.name() + field.descriptor());
		}
		// This check comes before registered.apply, so an unverified source never reaches registry
		// lookup.
		if (!source.verified()) {
			return unsupported(unsupported,
					"Optional Ascension declaration source is not verified; skipped before class loading: "
							+ (source.unavailable().isEmpty()
							? "JAR or class SHA differs from the reviewed source"
							: source.unavailable()));
		}
		/*
		 * A namespace alone is never sufficient. The runtime entry must carry the exact native id,
		 * and the registry key must agree.
		 */
		final Registered entry = registered.apply(SKILL);
		// All four conditions must hold. A matching value under a different native or registry id
		// is skipped, not reported.
		if (entry == null || entry.value() == null || !SKILL.equals(entry.nativeId())
				|| !SKILL.equals(entry.registryId())) {
			return DeclaredSkillReferences.StaticRead.skip(
					"Optional ascension:magic_scribe is not exactly registered");
		}
		return DeclaredSkillReferences.StaticRead.value(entry.value());
	}

	private static DeclaredSkillReferences.StaticRead unsupported(final Consumer<String> report,
	                                                              final String reason) {
		// The same reason is both reported and carried in the skip result.
		report.accept(reason);
		return DeclaredSkillReferences.StaticRead.skip(reason);
	}

	private static Source inspectSource(final Class<?> referrer) {
		/*
		 * Only the reviewed optional referrer proceeds to exact source proof.
		 */
		if (!REFERRER.equals(referrer.getName())) {
			// Any other referrer becomes unavailable without the optional mod being queried.
			return Source.unavailable("unknown referring class");
		}
		try {
			final Optional<Mod> mod = Platform.getOptionalMod("ascension");
			if (mod.isEmpty()) { return Source.unavailable("Ascension source mod is absent"); }
			final List<Path> paths = mod.get().getFilePaths();
			// Zero roots or several roots both fail, because the single JAR to hash would be
			// ambiguous.
			if (paths.size() != 1) { return Source.unavailable("expected one MOD resource root"); }
			// Class bytes are read through the referrer's class loader.
			return readSource(paths.getFirst(), resource -> referrer.getClassLoader().getResourceAsStream(resource));
		} catch (final Exception | LinkageError failure) {
			return Source.unavailable("source proof unavailable: " + failure.getClass().getSimpleName());
		}
	}

	/**
	 * Hashes the physical container JAR of the resource root and the owner and referrer class files.
	 */
	static Source readSource(final Path root, final ClassResources resources) {
		try {
			final Path jar = physicalContainer(root);
			// Symbolic links are rejected both by NOFOLLOW_LINKS and by the explicit check. The
			// size bounds exclude empty JARs and JARs over the cap.
			if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)
					|| Files.isSymbolicLink(jar) || Files.size(jar) <= 0L
					|| Files.size(jar) > MAX_SOURCE_JAR_BYTES) {
				return Source.unavailable("source is not a bounded regular JAR");
			}
			final String jarHash;
			// The whole JAR is streamed through the digest and never buffered in memory.
			try (InputStream stream = Files.newInputStream(jar)) { jarHash = digest(stream); }
			final String ownerHash = classHash(resources, OWNER);
			// OWNER is already an internal name, while REFERRER is a binary name and needs dots
			// turned into slashes.
			final String referrerHash = classHash(resources, REFERRER.replace('.', '/'));
			return new Source(jarHash, ownerHash, referrerHash, "");
		} catch (final Exception | LinkageError unavailable) {
			return Source.unavailable("source proof unavailable: " + unavailable.getClass().getSimpleName());
		}
	}

	/** Finds the physical file behind a MOD resource root. */
	static Path physicalContainer(final Path root) throws Exception {
		// A root that is itself a regular file is already the container.
		if (Files.isRegularFile(root, LinkOption.NOFOLLOW_LINKS)) { return root; }
		final URI uri = root.toUri();
		if ("jar".equals(uri.getScheme())) {
			// For example, jar:file:/mods/x.jar!/ yields file:/mods/x.jar, the text before the
			// last "!/", which is accepted only when its scheme is file.
			final String nested = uri.getRawSchemeSpecificPart();
			final int separator = nested.lastIndexOf("!/");
			if (separator >= 0) {
				final URI container = URI.create(nested.substring(0, separator));
				if ("file".equals(container.getScheme())) {
					return Path.of(URI.create(container.toASCIIString()));
				}
			}
		}
		/*
		 * A union file system exposes its physical JAR as the primary path; requiring the class name
		 * keeps this fallback from inventing a container.
		 */
		final FileSystem filesystem = root.getFileSystem();
		// The class is matched by name and the method is called reflectively, so no compile-time
		// dependency exists. A non-Path result falls through to the exception.
		if (filesystem.getClass().getName().equals("cpw.mods.niofs.union.UnionFileSystem")) {
			final Object primary = filesystem.getClass().getMethod("getPrimaryPath").invoke(filesystem);
			if (primary instanceof Path path) { return path; }
		}
		throw new IOException("Unsupported MOD resource-root container");
	}

	private static String classHash(final ClassResources resources, final String internalName) throws Exception {
		try (InputStream stream = resources.open(internalName + ".class")) {
			if (stream == null) { return ""; }
			// At most 262145 bytes are read. Exactly one byte over 262144 marks the class
			// oversized, and it gets an empty hash instead of a digest.
			final byte[] bytes = stream.readNBytes((1 << 18) + 1);
			return bytes.length > (1 << 18)
					? "" : HexFormat.of().formatHex(
							MessageDigest.getInstance("SHA-256").digest(bytes));
		}
	}

	private static String digest(final InputStream input) throws Exception {
		final MessageDigest hash = MessageDigest.getInstance("SHA-256");
		try (DigestInputStream stream = new DigestInputStream(input, hash)) {
			// Draining into a null stream feeds every byte through the digest.
			stream.transferTo(OutputStream.nullOutputStream());
		}
		return HexFormat.of().formatHex(hash.digest());
	}
}
