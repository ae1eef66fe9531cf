/*
 * Patches the skill class node in place so the merged mixin handler's aura and magicule cost reads
 * go through static hooks. Before changing anything it checks for a proof method, exactly one
 * matching handler, its argument types, a call to it from isOutOfEnergy, and the exact order and
 * local-slot layout of the handler's instructions. Every mismatch returns false before any
 * instruction is modified. On success the two getter calls are replaced, and the proof method is
 * rewritten to return true.
 */
package com.garvelia.tensura_framework_control.compat.energy;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Routes the merged Mysticism energy-check handler to the replacement cost hooks once its bytecode shape is verified. */
public final class ReplacementEnergyBridge {
    private static final String SKILL = "io/github/manasmods/tensura/ability/TensuraSkill";
    private static final String INSTANCE = "io/github/manasmods/manascore/skill/api/ManasSkillInstance";
    private static final String ORIGIN = "io.github.Memoires.mysticism.mixin.MixinTensuraSkill";
    private static final String MODIFIER = "io/github/Memoires/mysticism/util/MysticismEnergyCostHelper";
    private static final String HOOKS = "com/garvelia/tensura_framework_control/framework/SkillEnergyHooks";
    /**
     * Name of a no-argument boolean method on the target; after a successful patch its body is
     * just return true, so calling it reports that the bridge was applied.
     */
    public static final String PROOF = "frameworkControl$hasReplacementEnergyBridge";

    private ReplacementEnergyBridge() {
    }

    public static boolean apply(ClassNode target) {
        // Only the skill class is patched, and only when it already declares the proof method.
        if (!SKILL.equals(target.name)) return false;
        MethodNode proof = target.methods.stream()
            .filter(m -> m.name.equals(PROOF) && m.desc.equals("()Z"))
            .findFirst()
            .orElse(null);
        if (proof == null) return false;
        List<MethodNode> candidates = target.methods.stream()
            .filter(ReplacementEnergyBridge::knownOrigin).toList();
        // No handler, or more than one, is ambiguous, so nothing is patched.
        if (candidates.size() != 1) return false;
        MethodNode handler = candidates.getFirst();
        Type[] args = Type.getArgumentTypes(handler.desc);
        // The expected handler is a void instance method taking (object, skill instance, int,
        // float, CallbackInfoReturnable). That puts the arguments in local slots 1 to 5, which is
        // why costShape expects loads from slots 1, 2 and 3 and FLOAD 4.
        if ((handler.access & Opcodes.ACC_STATIC) != 0
            || Type.getReturnType(handler.desc) != Type.VOID_TYPE
            || args.length != 5
            || args[0].getSort() != Type.OBJECT || args[1].getSort() != Type.OBJECT
            || !args[1].getInternalName().equals(INSTANCE)
            || args[2] != Type.INT_TYPE || args[3] != Type.FLOAT_TYPE
            || !args[4].getDescriptor().equals("Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable;")) {
            return false;
        }
        String getterDesc = Type.getMethodDescriptor(Type.DOUBLE_TYPE, args[0], args[1], Type.INT_TYPE);
        String dispatcherDesc = Type.getMethodDescriptor(
            Type.BOOLEAN_TYPE,
            args[0],
            args[1],
            Type.INT_TYPE,
            Type.FLOAT_TYPE
        );
        // Patches only when an isOutOfEnergy overload with the handler's first four parameter
        // types and a boolean return actually invokes the handler.
        boolean reachable = target.methods.stream()
            .filter(m -> m.name.equals("isOutOfEnergy") && m.desc.equals(dispatcherDesc))
            .anyMatch(m -> calls(m).stream().anyMatch(c -> c.owner.equals(SKILL)
                && c.name.equals(handler.name) && c.desc.equals(handler.desc)));
        if (!reachable) return false;

        List<MethodInsnNode> calls = calls(handler);
        List<MethodInsnNode> aura = calls.stream()
            .filter(c -> getter(c, "getAuraCost", getterDesc)).toList();
        List<MethodInsnNode> magicule = calls.stream()
            .filter(c -> getter(c, "getMagiculeCost", getterDesc)).toList();
        // Each getter must occur once, and its result must be stored to slot 7 (aura) or slot 9
        // (magicule); a double takes two slots, so these are adjacent double locals.
        if (aura.size() != 1 || magicule.size() != 1
            || !costShape(aura.getFirst(), 7) || !costShape(magicule.getFirst(), 9)) return false;
        String modifierDesc = Type.getMethodDescriptor(Type.DOUBLE_TYPE, args[0], Type.DOUBLE_TYPE);
        String paymentDesc = Type.getMethodDescriptor(
            Type.BOOLEAN_TYPE, args[0], Type.DOUBLE_TYPE, Type.DOUBLE_TYPE
        );
        // single yields null both when a call is absent and when it repeats, so each of these
        // calls must occur exactly once.
        MethodInsnNode ap = single(calls, MODIFIER, "modifyApEnergyCost", modifierDesc);
        MethodInsnNode mp = single(calls, MODIFIER, "modifyMpEnergyCost", modifierDesc);
        MethodInsnNode payment = single(calls, "io/github/manasmods/tensura/util/EnergyHelper",
            "isOutOfEnergy", paymentDesc);
        MethodInsnNode result = single(calls,
            "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable",
            "setReturnValue", "(Ljava/lang/Object;)V");
        if (ap == null || mp == null || payment == null || result == null) return false;

        List<AbstractInsnNode> instructions = meaningful(handler);
        // Positions come from the list of real instructions: aura, magicule, AP modifier, MP
        // modifier, payment check, then setReturnValue.
        if (!(instructions.indexOf(aura.getFirst()) < instructions.indexOf(magicule.getFirst())
            && instructions.indexOf(magicule.getFirst()) < instructions.indexOf(ap)
            && instructions.indexOf(ap) < instructions.indexOf(mp)
            && instructions.indexOf(mp) < instructions.indexOf(payment)
            && instructions.indexOf(payment) < instructions.indexOf(result))) {
            return false;
        }
        // Each constant-cost key must appear exactly twice, strictly between the MP modifier and the payment check.
        for (String key : List.of("ConstantEnergyAPCost", "ConstantEnergyMPCost")) {
            List<AbstractInsnNode> keys = instructions.stream()
                .filter(i -> i instanceof LdcInsnNode l && key.equals(l.cst))
                .toList();
            if (keys.size() != 2 || keys.stream().anyMatch(i ->
                instructions.indexOf(i) <= instructions.indexOf(mp)
                    || instructions.indexOf(i) >= instructions.indexOf(payment))) return false;
        }

        // The hook takes the getter's receiver first, then the getter's original arguments, then
        // the float argument from slot 4.
        String bridgeDesc = Type.getMethodDescriptor(
            Type.DOUBLE_TYPE, Type.getObjectType(SKILL), args[0], args[1], Type.INT_TYPE, Type.FLOAT_TYPE
        );
        bridge(handler, aura.getFirst(), "replacementAuraCost", bridgeDesc);
        bridge(handler, magicule.getFirst(), "replacementMagiculeCost", bridgeDesc);
        // The try-catch blocks and local variables are cleared so they match the new
        // two-instruction body; a stack of 1 holds the pushed int.
        proof.instructions.clear();
        proof.tryCatchBlocks.clear();
        if (proof.localVariables != null) proof.localVariables.clear();
        proof.instructions.add(new InsnNode(Opcodes.ICONST_1));
        proof.instructions.add(new InsnNode(Opcodes.IRETURN));
        proof.maxStack = 1;
        proof.maxLocals = 1;
        return true;
    }

    private static void bridge(
        MethodNode handler,
        MethodInsnNode getter,
        String name,
        String descriptor
    ) {
        // Slot 6, which holds the getter's receiver, is already first on the stack, so inserting
        // FLOAD 4 completes the hook's arguments. The FLOAD 4, F2D and DMUL that follow are kept,
        // so the hook's result is still multiplied by the float. maxStack grows by one for the
        // extra float.
        handler.instructions.insertBefore(getter, new VarInsnNode(Opcodes.FLOAD, 4));
        handler.instructions.set(getter, new MethodInsnNode(
            Opcodes.INVOKESTATIC, HOOKS, name, descriptor, false
        ));
        handler.maxStack++;
    }

    private static boolean knownOrigin(MethodNode method) {
        // The name is matched by suffix, so a prefix on the merged name is accepted. Both visible
        // and invisible annotations are searched for a MixinMerged entry whose mixin value is
        // ORIGIN.
        if (!method.name.endsWith("mysticism$interceptSkillEnergyCheck")) return false;
        List<AnnotationNode> annotations = new ArrayList<>();
        if (method.visibleAnnotations != null) annotations.addAll(method.visibleAnnotations);
        if (method.invisibleAnnotations != null) annotations.addAll(method.invisibleAnnotations);
        return annotations.stream()
            .filter(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;"))
            .anyMatch(a -> a.values != null
                && ORIGIN.equals(value(a, "mixin")));
    }

    private static Object value(AnnotationNode annotation, String name) {
        // Annotation values alternate between name and value, so the loop steps by two; the i + 1
        // bound stops it from reading past a trailing name.
        for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
            if (name.equals(annotation.values.get(i))) return annotation.values.get(i + 1);
        }
        return "";
    }

    private static boolean getter(MethodInsnNode call, String name, String descriptor) {
        return call.getOpcode() == Opcodes.INVOKEVIRTUAL && call.owner.equals(SKILL)
            && call.name.equals(name) && call.desc.equals(descriptor);
    }

    private static boolean costShape(MethodInsnNode getter, int store) {
        // The getter must be preceded directly by ALOAD 6, ALOAD 1, ALOAD 2 and ILOAD 3, and
        // followed by FLOAD 4, F2D, DMUL and a DSTORE into store. In effect the local in store
        // receives getter(...) times the double of the float argument.
        AbstractInsnNode i = previous(getter);
        if (!variable(i, Opcodes.ILOAD, 3)) return false;
        i = previous(i);
        if (!variable(i, Opcodes.ALOAD, 2)) return false;
        i = previous(i);
        if (!variable(i, Opcodes.ALOAD, 1)) return false;
        i = previous(i);
        if (!variable(i, Opcodes.ALOAD, 6)) return false;
        i = next(getter);
        if (!variable(i, Opcodes.FLOAD, 4)) return false;
        i = next(i);
        if (i == null || i.getOpcode() != Opcodes.F2D) return false;
        i = next(i);
        if (i == null || i.getOpcode() != Opcodes.DMUL) return false;
        return variable(next(i), Opcodes.DSTORE, store);
    }

    private static boolean variable(AbstractInsnNode i, int opcode, int slot) {
        return i instanceof VarInsnNode v && (v.getOpcode() == opcode && v.var == slot);
    }

    private static AbstractInsnNode previous(AbstractInsnNode i) {
        // Negative opcodes mark ASM pseudo-instructions such as labels, line numbers and frames,
        // so they are skipped. The walk returns null at either end of the list, which variable
        // rejects.
        do i = i.getPrevious(); while (i != null && i.getOpcode() < 0);
        return i;
    }

    private static AbstractInsnNode next(AbstractInsnNode i) {
        do i = i.getNext(); while (i != null && i.getOpcode() < 0);
        return i;
    }

    private static List<AbstractInsnNode> meaningful(MethodNode method) {
        List<AbstractInsnNode> result = new ArrayList<>();
        for (AbstractInsnNode i : method.instructions) {
            // Pseudo-instructions are dropped, so indexOf positions and ordering checks count only
            // real instructions.
            if (i.getOpcode() >= 0) result.add(i);
        }
        return result;
    }

    private static List<MethodInsnNode> calls(MethodNode method) {
        return meaningful(method).stream()
            .filter(i -> i instanceof MethodInsnNode)
            .map(i -> (MethodInsnNode) i).toList();
    }

    private static MethodInsnNode single(
        List<MethodInsnNode> calls,
        String owner,
        String name,
        String descriptor
    ) {
        List<MethodInsnNode> found = calls.stream()
            .filter(c -> c.owner.equals(owner) && c.name.equals(name) && c.desc.equals(descriptor))
            .toList();
        return found.size() == 1 ? found.getFirst() : null;
    }
}
