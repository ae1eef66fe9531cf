/*
 * Walks the bytecode of an entry method with ASM and follows calls into methods of the runtime
 * type's superclass chain. It reports each object reached by a static field read, by a chained
 * instance field read on an accepted object, or by a ConfigRegistry.getConfig call on a class
 * literal. A queue of method targets and a visited set bound the walk to MAX_METHODS distinct
 * methods. Within a method, current, path and configClass act as a small state machine that any
 * unrecognised instruction resets, so only adjacent instruction chains yield values. The symbolic
 * resolver callback gets first say on every static read, before reflection is tried.
 */
package com.garvelia.tensura_framework_control.catalog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Resolves the field reads declared in the bytecode of a declaration entry method.
 *
 * <p>ASM starts at the declaration entry and follows invocations that remain inside the runtime
 * type hierarchy. A field is read only when the corresponding Java access is declared in
 * bytecode. The traversal is bounded to a fixed number of methods.</p>
 */
final class DeclaredSkillReferences {
	/**
	 * The loop checks visited.size() before each dequeue, so at most this many method bodies are
	 * scanned, even when the call graph is recursive or cyclic.
	 */
	private static final int MAX_METHODS = 64;
	/**
	 * Caches the parsed class per Class, including an empty Optional, so a class whose bytes are
	 * missing or unparsable is never parsed again. Debug info and frames are skipped because only
	 * instructions are inspected.
	 */
	private static final ClassValue<Optional<ClassNode>> BYTECODE = new ClassValue<>() {
		@Override
		protected Optional<ClassNode> computeValue(final Class<?> type) {
			// The resource path is the internal name with a leading slash, e.g. a/b/C becomes
			// /a/b/C.class, resolved against the type itself.
			try (InputStream stream = type.getResourceAsStream("/" + Type.getInternalName(type) + ".class")) {
				if (stream == null) { return Optional.empty(); }
				final ClassNode node = new ClassNode();
				new ClassReader(stream).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
				return Optional.of(node);
			} catch (final Exception | LinkageError ignored) {
				return Optional.empty();
			}
		}
	};

	private DeclaredSkillReferences() { }

	record StaticField(String owner, String name, String descriptor) { }

	/**
	 * Result of symbolic resolution. {@code handled=false} delegates to the reflective field read;
	 * {@code handled=true} also covers a skipped null result.
	 */
	record StaticRead(boolean handled, Object value, String note) {
		static StaticRead unhandled() { return new StaticRead(false, null, ""); }
		static StaticRead skip(final String note) { return new StaticRead(true, null, note); }
		static StaticRead value(final Object value) {
			// Requiring non-null here means a handled result with a null value always means
			// skipped.
			return new StaticRead(true, Objects.requireNonNull(value), "");
		}
	}

	/**
	 * The resolver in this overload never handles anything, so every static read falls through to
	 * reflection.
	 */
	static void read(final Class<?> runtimeType, final Method entry, final BiConsumer<Object, String> sink,
	                 final Function<Class<?>, Object> configs, final Predicate<Field> staticFields,
	                 final Predicate<Object> configObjects) throws Exception {
		read(runtimeType, entry, sink, configs, staticFields, configObjects,
				(owner, field) -> StaticRead.unhandled());
	}

	static void read(final Class<?> runtimeType, final Method entry, final BiConsumer<Object, String> sink,
	                 final Function<Class<?>, Object> configs, final Predicate<Field> staticFields,
	                 final Predicate<Object> configObjects,
	                 final BiFunction<Class<?>, StaticField, StaticRead> symbolicFields) throws Exception {
		// Holds runtimeType and its superclasses, excluding Object, keyed by internal name. Only
		// calls whose owner is in this map are followed.
		final Map<String, Class<?>> hierarchy = new HashMap<>();
		for (Class<?> type = runtimeType; type != null && type != Object.class; type = type.getSuperclass()) {
			hierarchy.put(Type.getInternalName(type), type);
		}
		final ArrayDeque<Target> pending = new ArrayDeque<>();
		final Set<Target> visited = new HashSet<>();
		pending.add(new Target(entry.getDeclaringClass(), entry.getName(), Type.getMethodDescriptor(entry)));
		while (!pending.isEmpty() && visited.size() < MAX_METHODS) {
			final Target target = pending.removeFirst();
			// Record equality makes a repeated owner/name/descriptor a no-op, which is what ends
			// cycles.
			if (!visited.add(target)) { continue; }
			final ClassNode node = BYTECODE.get(target.owner()).orElse(null);
			if (node == null) { continue; }
			final MethodNode method = node.methods.stream()
					.filter(candidate -> candidate.name.equals(target.name())
							&& candidate.desc.equals(target.descriptor()))
					.findFirst()
					.orElse(null);
			if (method == null) { continue; }
			Object current = null;
			String path = "";
			Type configClass = null;
			for (final AbstractInsnNode instruction : method.instructions) {
				// Pseudo-instructions such as labels report opcode -1. Skipping them keeps them
				// from resetting the chain state.
				if (instruction.getOpcode() < 0) { continue; }
				try {
					if (instruction instanceof final FieldInsnNode field
							&& field.getOpcode() == Opcodes.GETSTATIC) {
						// The resolver receives the class whose method is being scanned, not
						// runtimeType. A null answer throws, and the catch below resets the state.
						final StaticRead symbolic = Objects.requireNonNull(symbolicFields.apply(target.owner(),
								new StaticField(field.owner, field.name, field.desc)));
						if (symbolic.handled()) {
							current = symbolic.value();
							// Here the path uses the raw bytecode owner with slashes, e.g.
							// a/b/C.X, unlike the simple-name path of the reflective branch.
							path = current == null ? "" : field.owner + "." + field.name;
							configClass = null;
							if (current != null) { sink.accept(current, path); }
							continue;
						}
						// The lookup walks superclasses, because the bytecode owner may name a
						// subclass of the declaring class.
						final Field declared = field(runtimeType.getClassLoader(), field.owner, field.name);
						// The value is read only if the field is static, accepted by the predicate
						// and accessible. Otherwise current stays null, although path is still
						// set.
						current = Modifier.isStatic(declared.getModifiers())
								&& staticFields.test(declared) && declared.trySetAccessible()
								? declared.get(null) : null;
						path = declared.getDeclaringClass().getSimpleName() + "." + declared.getName();
						configClass = null;
						if (current != null) { sink.accept(current, path); }
					} else if (instruction instanceof final FieldInsnNode instanceField
							&& instanceField.getOpcode() == Opcodes.GETFIELD
							&& current != null
							&& configObjects.test(current)) {
						// A chain continues only from a current object that configObjects accepts.
						// For example, Config then .section then .value gives the path
						// Config.section.value.
						final Field declared = field(runtimeType.getClassLoader(),
								instanceField.owner, instanceField.name);
						current = !Modifier.isStatic(declared.getModifiers())
								&& declared.trySetAccessible() ? declared.get(current) : null;
						path = path + "." + declared.getName();
						configClass = null;
						if (current != null) { sink.accept(current, path); }
					} else if (instruction instanceof final LdcInsnNode constant
							&& constant.cst instanceof final Type classConstant) {
						// A class literal starts a fresh chain and is remembered for an
						// immediately following getConfig call.
						current = null;
						path = "";
						configClass = classConstant;
					} else if (instruction instanceof final TypeInsnNode cast
							&& cast.getOpcode() == Opcodes.CHECKCAST) {
						// Keep the exact object reference produced by the preceding instruction.
					} else if (instruction instanceof final MethodInsnNode call) {
						// configClass survives only one instruction, so getConfig counts only
						// directly after the literal. Any other call ends the chain, and the class
						// is resolved without initialising it.
						if (configClass != null && call.getOpcode() == Opcodes.INVOKESTATIC
								&& call.owner.equals("io/github/manasmods/manascore/config/ConfigRegistry")
								&& call.name.equals("getConfig")) {
							final Class<?> configType = Class.forName(configClass.getClassName(), false,
									runtimeType.getClassLoader());
							current = configs.apply(configType);
							path = configType.getSimpleName();
							configClass = null;
							if (current != null) { sink.accept(current, path); }
						} else {
							current = null;
							path = "";
							configClass = null;
						}
						// Independently of the result handling above, the call itself is queued
						// when its owner is in the hierarchy and it is not a constructor or static
						// initializer.
						Class<?> owner = hierarchy.get(call.owner);
						if (owner != null && !call.name.startsWith("<")) {
							if (call.getOpcode() == Opcodes.INVOKEVIRTUAL
									|| call.getOpcode() == Opcodes.INVOKEINTERFACE) {
								// Dispatch goes to the most derived declarer, starting from
								// runtimeType. For example, a call on Base that Sub overrides is
								// queued as Sub. If no class declares the method, the hierarchy
								// owner is kept.
								for (Class<?> ancestor = runtimeType; ancestor != null && ancestor != Object.class;
								     ancestor = ancestor.getSuperclass()) {
									final boolean found = Arrays.stream(ancestor.getDeclaredMethods())
											.anyMatch(candidate -> candidate.getName().equals(call.name)
													&& Type.getMethodDescriptor(candidate).equals(call.desc));
									if (found) { owner = ancestor; break; }
								}
							}
							pending.addLast(new Target(owner, call.name, call.desc));
						}
					} else {
						// Loads, arithmetic and other instructions break the chain.
						current = null;
						path = "";
						configClass = null;
					}
				} catch (final ReflectiveOperationException | RuntimeException ignored) {
					// One absent declaration or disabled config must not make unrelated fields unavailable.
					current = null;
					// Clearing all three values means a failed step can never chain into the next
					// field read.
					path = "";
					configClass = null;
				}
			}
		}
	}

	/**
	 * Searches declared fields of the named class and then its superclasses, never interfaces. It
	 * throws NoSuchFieldException when none matches.
	 */
	private static Field field(final ClassLoader loader, final String owner, final String name)
			throws ReflectiveOperationException {
		Class<?> type = Class.forName(owner.replace('/', '.'), false, loader);
		while (type != null) {
			try {
				return type.getDeclaredField(name);
			} catch (final NoSuchFieldException missing) {
				type = type.getSuperclass();
			}
		}
		throw new NoSuchFieldException(owner + "." + name);
	}

	/**
	 * Record equality on all three components is what the visited set relies on.
	 */
	private record Target(Class<?> owner, String name, String descriptor) { }
}
