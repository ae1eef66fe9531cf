/*
 * Checks the mixin setup as the loader would see it on the classpath. The first test requires that
 * fabric.mod.json names one required mixin config, that each class the config lists exists and
 * names at least one loadable target through @Mixin, that the package holds no unlisted top-level
 * classes, and that the named plugin builds as an IMixinConfigPlugin. The second test uses ASM to
 * build a TensuraSkill class shaped like one with a Mysticism handler merged in, and runs the
 * plugin's postApply on it. It then defines a skill subclass that carries the proof method and
 * checks what SkillEnergyHooks reports for it.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.garvelia.tensura_framework_control.compat.energy.FrameworkControlMixinPlugin;
import com.garvelia.tensura_framework_control.compat.energy.ReplacementEnergyBridge;
import com.garvelia.tensura_framework_control.framework.FrameworkControlEnergyBridge;
import com.garvelia.tensura_framework_control.framework.SkillEnergyHooks;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.architectury.platform.Platform;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;
import static org.objectweb.asm.Opcodes.*;

/** The mixin config read as the loader reads it: from fabric.mod.json, on the classpath. */
class MixinConfigTest {
    /**
     * Every resource, config and class file is read through the loader of this test class, so the
     * checks see exactly the test classpath.
     */
    private static final ClassLoader LOADER = MixinConfigTest.class.getClassLoader();

    private static JsonObject json(String resource) throws IOException {
        // The resource name is the null message, so a missing file fails naming its path instead
        // of failing inside the reader; the top-level JSON must be an object or getAsJsonObject
        // throws.
        try (InputStream in = Objects.requireNonNull(LOADER.getResourceAsStream(resource), resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static List<String> names(JsonObject config, String list) {
        // An absent key yields an empty list, so a config without a "client" array adds nothing;
        // each element must be a JSON string.
        return config.has(list) ? config.getAsJsonArray(list).asList().stream().map(JsonElement::getAsString).toList() : List.of();
    }

    private static ClassNode read(String internalName) throws IOException {
        // internalName is slash-separated and ".class" is appended; the assertion turns an absent
        // class into a failure that names it.
        try (InputStream in = LOADER.getResourceAsStream(internalName + ".class")) {
            assertNotNull(in, "class on the classpath: " + internalName);
            ClassNode node = new ClassNode();
            // SKIP_CODE leaves method bodies unparsed, because only the declaration and its
            // annotations are needed here.
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node;
        }
    }

    /** The classes a mixin's @Mixin (CLASS retention) names by literal (value) or by name (targets). */
    private static List<String> targets(ClassNode mixin) {
        // requireNonNull fails naming the mixin when it carries no invisible annotation at all,
        // and orElseThrow fails when none of them is @Mixin.
        AnnotationNode annotation = Objects.requireNonNull(mixin.invisibleAnnotations, mixin.name).stream()
                .filter(a -> a.desc.equals(Type.getDescriptor(Mixin.class))).findFirst().orElseThrow();
        List<String> targets = new ArrayList<>();
        // AnnotationNode.values alternates name and value, so the loop steps by two, with the key
        // at i and its value at i + 1.
        for (int i = 0; i < annotation.values.size(); i += 2) {
            Object key = annotation.values.get(i);
            if (key.equals("value")) for (Object type : (List<?>) annotation.values.get(i + 1)) targets.add(((Type) type).getInternalName());
            // Keys other than value and targets, such as priority, are ignored; dotted names from
            // targets are turned into internal slash form.
            if (key.equals("targets")) for (Object name : (List<?>) annotation.values.get(i + 1)) targets.add(((String) name).replace('.', '/'));
        }
        return targets;
    }

    @Test
    void loaderFindsEveryMixinItsTargetsAndThePlugin() throws Exception {
        List<String> configs = names(json("fabric.mod.json"), "mixins");
        assertEquals(List.of("tensura_framework_control.mixins.json"), configs);
        JsonObject config = json(configs.getFirst());
        // The config must be marked required, so a mixin that fails to apply stops the game
        // instead of being skipped.
        assertTrue(config.get("required").getAsBoolean());
        String pkg = config.get("package").getAsString();
        // The config's package must be this test's package, because that package's directory is
        // listed below to find the compiled mixins.
        assertEquals(MixinConfigTest.class.getPackageName(), pkg);

        // A sorted set merges names listed in both arrays and makes the comparison with the
        // compiled classes independent of order.
        Set<String> listed = new TreeSet<>(names(config, "mixins"));
        listed.addAll(names(config, "client"));
        for (String name : listed) {
            // The config name is joined to the package and dots become slashes, so a name like
            // SkillEnergyPaymentMixin resolves to its class file path.
            List<String> targets = targets(read((pkg + "." + name).replace('.', '/')));
            assertFalse(targets.isEmpty(), name);
            // Reading each target asserts that the class it names is present on the classpath.
            for (String target : targets) read(target);
        }

        var root = LOADER.getResource(configs.getFirst());
        Set<String> compiled = new TreeSet<>();
        // The package directory is resolved as a sibling of the config file, that is under the
        // same output root; Path.of(URI) reads the resource location as a file-system path.
        try (Stream<Path> files = Files.list(Path.of(root.toURI()).resolveSibling(pkg.replace('.', '/')))) {
            // Files.list is not recursive, and names containing "$" (nested and anonymous classes)
            // are dropped, so only top-level classes take part.
            files.map(file -> file.getFileName().toString()).filter(file -> file.endsWith(".class") && !file.contains("$"))
                    .forEach(file -> compiled.add(file.substring(0, file.length() - ".class".length())));
        }
        // Any compiled top-level class in the package that is not listed, or any listed name
        // without a class, fails this check.
        assertEquals(listed, compiled, "listed = compiled");

        // The plugin class is loaded by name and built through its public no-argument constructor.
        assertInstanceOf(IMixinConfigPlugin.class, Class.forName(config.get("plugin").getAsString()).getConstructor().newInstance());
    }

    /** TensuraSkill as the mixin applicator hands it to the plugin: this mod's proof, and a merged Mysticism dispatcher of the shape the bridge knows. */
    @Test
    void pluginBridgesAReplacedDispatcherAndSupportReadsItsProof() throws Exception {
        // The TensuraSkill internal name and the two parameter descriptors are reused by every
        // method descriptor built below.
        String skill = Type.getInternalName(TensuraSkill.class), entity = Type.getDescriptor(LivingEntity.class), instance = Type.getDescriptor(ManasSkillInstance.class);
        // Handler parameter slots are 0 this, 1 entity, 2 instance, 3 int, 4 float and 5 callback;
        // the doubles below are stored at 7 and 9 because each takes two slots.
        String handlerName = "handler$zza000$mysticism$interceptSkillEnergyCheck", handlerDesc = "(" + entity + instance + "IF" + Type.getDescriptor(CallbackInfoReturnable.class) + ")V";
        ClassNode merged = new ClassNode();
        // The node is named exactly TensuraSkill and extends ManasSkill, as the applicator
        // presents the target; it is never written or run, only its instructions are inspected.
        merged.visit(V21, ACC_PUBLIC, skill, null, Type.getInternalName(ManasSkill.class), null);
        // The proof method just returns false (ICONST_0, IRETURN); it is copied into the defined
        // skill class below.
        MethodVisitor proof = merged.visitMethod(ACC_PUBLIC, ReplacementEnergyBridge.PROOF, "()Z", null, null);
        proof.visitInsn(ICONST_0);
        proof.visitInsn(IRETURN);
        MethodVisitor handler = merged.visitMethod(ACC_PRIVATE, handlerName, handlerDesc, null, null);
        // The invisible @MixinMerged annotation names the Mysticism mixin, marking the handler as
        // merged from it.
        handler.visitAnnotation("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;", false).visit("mixin", "io.github.Memoires.mysticism.mixin.MixinTensuraSkill");
        for (String getter : List.of("getAuraCost", "getMagiculeCost")) { // local = skill.getter(entity, instance, mode) * multiplier
            // The receiver comes from local 6, followed by the entity, instance and mode arguments
            // of the cost getter.
            handler.visitVarInsn(ALOAD, 6); handler.visitVarInsn(ALOAD, 1); handler.visitVarInsn(ALOAD, 2); handler.visitVarInsn(ILOAD, 3);
            handler.visitMethodInsn(INVOKEVIRTUAL, skill, getter, "(" + entity + instance + "I)D", false);
            // The float multiplier in slot 4 is widened to double and multiplied, and the result
            // goes to 7 for aura or 9 for magicules.
            handler.visitVarInsn(FLOAD, 4); handler.visitInsn(F2D); handler.visitInsn(DMUL); handler.visitVarInsn(DSTORE, getter.equals("getAuraCost") ? 7 : 9);
        }
        // The body only has to carry the call sequence the plugin looks for; it is never verified,
        // so the operand stack need not balance.
        for (String modifier : List.of("modifyApEnergyCost", "modifyMpEnergyCost"))
            handler.visitMethodInsn(INVOKESTATIC, "io/github/Memoires/mysticism/util/MysticismEnergyCostHelper", modifier, "(" + entity + "D)D", false);
        for (String key : List.of("ConstantEnergyAPCost", "ConstantEnergyAPCost", "ConstantEnergyMPCost", "ConstantEnergyMPCost")) handler.visitLdcInsn(key);
        handler.visitMethodInsn(INVOKESTATIC, Type.getInternalName(EnergyHelper.class), "isOutOfEnergy", "(" + entity + "DD)Z", false);
        handler.visitMethodInsn(INVOKEVIRTUAL, Type.getInternalName(CallbackInfoReturnable.class), "setReturnValue", "(Ljava/lang/Object;)V", false);
        // isOutOfEnergy's only instruction calls the handler, linking it as an injected callback
        // would be.
        merged.visitMethod(ACC_PUBLIC, "isOutOfEnergy", "(" + entity + instance + "IF)Z", null, null).visitMethodInsn(INVOKESPECIAL, skill, handlerName, handlerDesc, false);

        // The plugin runs with the target class name, the merged node, a mixin name in this
        // package and null info.
        new FrameworkControlMixinPlugin().postApply(TensuraSkill.class.getName(), merged, getClass().getPackageName() + ".SkillEnergyPaymentMixin", null);
        MethodNode bridged = merged.methods.stream().filter(method -> method.name.equals(handlerName)).findFirst().orElseThrow();
        // After postApply, the handler's calls named "replacement…" must be exactly one
        // replacementAuraCost followed by one replacementMagiculeCost.
        assertEquals(List.of("replacementAuraCost", "replacementMagiculeCost"), Arrays.stream(bridged.instructions.toArray()).filter(MethodInsnNode.class::isInstance)
                .map(call -> ((MethodInsnNode) call).name).filter(name -> name.startsWith("replacement")).toList());

        // A skill of the game whose TensuraSkill carries that proof, with Mysticism loaded
        ClassNode replaced = new ClassNode();
        // The class sits in this test's package because MethodHandles.lookup().defineClass only
        // defines classes in the lookup class's package; it extends TensuraSkill and implements
        // FrameworkControlEnergyBridge.
        replaced.visit(V21, ACC_PUBLIC, Type.getInternalName(getClass()) + "Skill", null, skill, new String[] {Type.getInternalName(FrameworkControlEnergyBridge.class)});
        MethodVisitor constructor = replaced.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        constructor.visitVarInsn(ALOAD, 0); constructor.visitInsn(ICONST_1); constructor.visitInsn(DCONST_0); constructor.visitInsn(DCONST_0);
        // The constructor calls super(1, 0.0, 0.0) through the (IDD)V constructor.
        constructor.visitMethodInsn(INVOKESPECIAL, skill, "<init>", "(IDD)V", false);
        constructor.visitInsn(RETURN);
        // The proof MethodNode is moved over from the merged node as is.
        replaced.methods.add(merged.methods.stream().filter(method -> method.name.equals(ReplacementEnergyBridge.PROOF)).findFirst().orElseThrow());
        // COMPUTE_MAXS computes the stack and local sizes, which the hand-built methods never
        // declare.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        replaced.accept(writer);
        Platform.addMod("mysticism", "1", "Mysticism", List.of());
        // The class is defined from the written bytes and built through the public no-argument
        // constructor emitted above.
        TensuraSkill bridgedSkill = (TensuraSkill) MethodHandles.lookup().defineClass(writer.toByteArray()).getConstructor().newInstance();
        // Support must report true together with the common-payment-only message key.
        assertEquals(new SkillEnergyHooks.Support(true, "tensura_framework_control.energy.common_payment_only"), SkillEnergyHooks.support(bridgedSkill));
    }
}
