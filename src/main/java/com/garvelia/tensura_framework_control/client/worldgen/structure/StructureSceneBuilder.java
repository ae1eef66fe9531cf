/*
 * Builds a bounded, reproducible preview scene for a worldgen structure, template pool or template
 * from locally indexed data resources. build hands the work to a Task. The Task indexes resource
 * paths, picks root candidates (a jigsaw start pool, a reviewed fixed layout, or plain template
 * variants), places one root piece, then expands queued jigsaw connectors breadth-first, checking
 * collisions and extent before each placement. Reads, parses and loops check a cancel flag and a
 * six-second deadline, and count limits turn into notes or aborts. finish packs the voxels
 * relative to their minimum corner, or publishes an empty scene when geometry was interrupted, so
 * a partial floor is never returned.
 */
package com.garvelia.tensura_framework_control.client.worldgen.structure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.garvelia.tensura_framework_control.worldgen.WorldgenEntry;
import com.garvelia.tensura_framework_control.worldgen.WorldgenScanner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

public final class StructureSceneBuilder {
	private StructureSceneBuilder() {}

	/**
	 * Failures are caught here and turned into a note instead of being passed on. When the cause
	 * chain shows cancellation, a timeout or an assembly abort, geometryIncomplete is set so that
	 * finish publishes no blocks. finish always runs, so the returned scene still carries every
	 * note gathered before the failure.
	 */
	public static StructureScene build(WorldgenEntry entry,List<WorldgenEntry>indexEntries,
			List<WorldgenScanner.Resource>resources,int variant,long seed,BooleanSupplier cancelled){
		var task=new Task(resources,variant,seed,cancelled);
		try{task.build(entry,indexEntries);}
		catch(IOException|RuntimeException error){
			if(assemblyAborted(error))task.geometryIncomplete=true;
			task.note("Preview incomplete: "+error.getClass().getSimpleName()+": "+safe(error.getMessage()),true);
		}
		return task.finish();
	}
	/** Signals that assembly stopped, so that no partial geometry is published. */
	private static final class AssemblyAbortException extends IOException{
		AssemblyAbortException(String message){super(message);}
	}
	/**
	 * Walks at most eight levels of the cause chain. That is deep enough to find an
	 * AssemblyAbortException wrapped in the UncheckedIOException thrown from the template-read
	 * callback.
	 */
	private static boolean assemblyAborted(Throwable error){
		for(int depth=0;error!=null&&depth<8;depth++,error=error.getCause())
			if(error instanceof InterruptedIOException||error instanceof AssemblyAbortException)return true;
		return false;
	}
	/**
	 * Caps note text at 200 characters; a null message becomes a fixed placeholder.
	 */
	private static String safe(String text){return text==null?"resource unavailable":text.substring(0,Math.min(200,text.length()));}
	private record Point(int x,int y,int z){
		Point add(Point o){return new Point(x+o.x,y+o.y,z+o.z);}
		Point subtract(Point o){return new Point(x-o.x,y-o.y,z-o.z);}
		/**
		 * Quarter turns about the Y axis. turns&3 folds negative and large values into range, so
		 * rotate(-1) equals rotate(3). Example: (1,0,0) after one turn becomes (0,0,1).
		 */
		Point rotate(int turns){return switch(turns&3){case 1->new Point(-z,y,x);case 2->new Point(-x,y,-z);case 3->new Point(z,y,-x);default->this;};}
		/**
		 * Reverses a direction vector; used to require that a target connector faces back toward
		 * its source.
		 */
		Point opposite(){return new Point(-x,-y,-z);}
	}
	private record Box(int minX,int minY,int minZ,int maxX,int maxY,int maxZ){
		/**
		 * Bounds are inclusive block coordinates, so boxes overlap when they share at least one
		 * block. Adjacent boxes, such as maxX 5 next to minX 6, do not overlap.
		 */
		boolean intersects(Box o){return minX<=o.maxX&&maxX>=o.minX&&minY<=o.maxY&&maxY>=o.minY&&minZ<=o.maxZ&&maxZ>=o.minZ;}
	}
	/**
	 * One template reference inside a candidate. offset and rotation are relative to the piece. A
	 * projection other than "rigid", or processors, only adds notes.
	 */
	private record Part(String id,String projection,boolean processors,Point offset,int rotation){
		Part(String id,String projection,boolean processors){this(id,projection,processors,new Point(0,0,0),0);}
	}
	/**
	 * empty marks an empty pool element; drawing one ends the connector without placing anything.
	 */
	private record Candidate(List<Part>parts,int weight,boolean empty){}
	private record Pool(List<Candidate>candidates,String fallback){}
	/**
	 * pos is the connector block and front/top are unit directions, all after rotation. A mating
	 * connector must have name equal to this target. aligned also requires matching tops.
	 */
	private record Joint(Point pos,Point front,Point top,String pool,String name,String target,boolean aligned){}
	/**
	 * depth is the jigsaw depth of the piece that owns the joint, not of the piece it will attach.
	 */
	private record PlacedJoint(Joint joint,int depth){}
	private record Fragment(StructureTemplateReader.Template template,List<StructureScene.State>palette,Point origin,int rotation){}
	/**
	 * boxes holds one bounding box per fragment for collision tests; cellCount sums the template
	 * cells for the block allowance.
	 */
	private record Piece(List<Fragment>fragments,List<Joint>joints,List<Box>boxes,List<String>templates,int cellCount){}
	/**
	 * Palette key: the same block state at two rotations gets two scene codes, because rotation is
	 * stored beside the state.
	 */
	private record OrientedState(StructureScene.State state,int rotation){}
	private static final class Task{
		/**
		 * Allowances: placed pieces, resource reads, root variants, and voxels in the assembled
		 * scene.
		 */
		private static final int MAX_PIECES=24,MAX_READS=64,MAX_VARIANTS=64,MAX_ASSEMBLY_BLOCKS=2_000_000;
		/**
		 * These ids are skipped when writing voxels, as is the structure block.
		 */
		private static final Set<String>INVISIBLE=Set.of("minecraft:air","minecraft:cave_air","minecraft:void_air","minecraft:structure_void");
		private final Map<String,WorldgenScanner.Resource>resources=new HashMap<>();
		/**
		 * Access-ordered map (third constructor argument true), so iteration starts at the least
		 * recently used template; template() evicts from that end. Null values cache failed reads.
		 */
		private final Map<String,StructureTemplateReader.Template>templates=new LinkedHashMap<>(16,.75f,true);
		/**
		 * Null values record unavailable pools, so pool() can use containsKey to tell "missing"
		 * from "not yet read".
		 */
		private final Map<String,Pool>pools=new HashMap<>();
		private final LinkedHashSet<String>notes=new LinkedHashSet<>(),usedTemplates=new LinkedHashSet<>();
		private final StructureVoxelMap voxels=new StructureVoxelMap();
		/**
		 * Maps each oriented state to its index in the parallel sceneStates and sceneRotations
		 * lists.
		 */
		private final Map<OrientedState,Integer>stateCodes=new HashMap<>();
		private final List<StructureScene.State>sceneStates=new ArrayList<>();
		private final List<Integer>sceneRotations=new ArrayList<>();
		private final List<Box>boxes=new ArrayList<>();
		/**
		 * FIFO queue, so expansion is breadth-first. visited relies on record value equality to
		 * skip a joint seen before.
		 */
		private final Deque<PlacedJoint>pending=new ArrayDeque<>();
		private final Set<Joint>visited=new HashSet<>();
		/**
		 * The deadline is fixed when the Task is constructed: six seconds from that moment, shared
		 * by all later work.
		 */
		private final BooleanSupplier cancelled;private final long deadline=System.nanoTime()+6_000_000_000L,seed;private final int requestedVariant;
		/**
		 * jsonNodes is one budget for all JSON read by this task, decremented once per parsed
		 * value. maxDepth defaults to 5 unless the structure declares a size.
		 */
		private int reads,bytes,pieces,retainedCells,retainedNbtBytes,variantCount,actualVariant,maxDepth=5,jsonNodes=100_000;
		private long retainedTemplateBytes;
		/**
		 * random is seeded from seed, so the same seed, variant and resources reproduce the same
		 * choices.
		 */
		private boolean partial,procedural,geometryIncomplete;private final Random random;
		Task(List<WorldgenScanner.Resource>discovered,int variant,long seed,BooleanSupplier cancelled){
			// A null cancel supplier becomes one that never cancels.
			requestedVariant=variant;this.seed=seed;random=new Random(seed);this.cancelled=cancelled==null?()->false:cancelled;
			int examined=0;
			for(var item:discovered){
				// The index scan stops after 50,000 entries and marks the preview partial.
				if(++examined>50_000){note("Local resource index limit reached.",true);break;}
				String path=item.path();
				// Only paths under data/ ending in .nbt or .json, with no backslash and no "." or
				// ".." segments, are kept.
				if(!path.startsWith("data/")||!(path.endsWith(".nbt")||path.endsWith(".json"))||path.contains("\\")||path.contains("/../")||path.contains("/./"))continue;
				// For duplicate paths, higher or equal priority replaces the stored entry, so on
				// ties the later entry wins.
				var old=resources.get(path);if(old==null||item.priority()>=old.priority())resources.put(path,item);
			}
		}
		void build(WorldgenEntry entry,List<WorldgenEntry>index)throws IOException{
			check();if(entry==null||!WorldgenScanner.validId(entry.id())){note("No valid local structure selected.",true);return;}
			List<Candidate>roots=new ArrayList<>();String startPool=null;
			// A pool entry uses its own id as the start pool.
			if(entry.kind().equals("pool"))startPool=entry.id();
			else if(entry.kind().equals("structure")){
				// Read with required=false, so a missing structure file adds no "unavailable" note
				// here.
				var structure=json(path(entry.id(),"worldgen/structure",".json"),false);
				if(structure!=null){
					startPool=id(structure.get("start_pool"));
					// start_pool and size may appear at top level or nested under "resource".
					if(startPool==null&&structure.get("resource") instanceof JsonObject resource)startPool=id(resource.get("start_pool"));
					JsonElement size=structure.get("size");if(size==null&&structure.get("resource") instanceof JsonObject resource)size=resource.get("size");
					// Depth is clamped to 0..5. For example, size 7 adds a note and gives maxDepth
					// 5. A non-numeric size keeps the default 5.
					if(size!=null)try{int requested=size.getAsInt();if(requested<0||requested>5)note("Declared jigsaw depth limited to 5 for the preview.",true);maxDepth=Math.max(0,Math.min(5,requested));}
					catch(RuntimeException ignored){note("Unrecognized jigsaw depth uses the bounded preview default.",true);}
					String typeId=text(structure.get("type"));var reviewed=ReviewedStructureLayouts.find(entry.id(),typeId);
					// A reviewed layout applies only when no start pool is declared, and it
					// returns at once, skipping jigsaw expansion.
					if(startPool==null&&!reviewed.isEmpty()){fixed(reviewed);return;}
					// These built-in roots apply only when the structure id equals its own type
					// id.
					if(startPool==null&&entry.id().equals(typeId)){
						if(typeId.equals("mowziesmobs:monastery")){
							startPool="mowziesmobs:monastery/start_pool";
							note("Reviewed monastery start pool; custom path/bounds/terrain conditions remain unsimulated.",true);
						}else if(typeId.equals("mowziesmobs:wrought_chamber")){
							roots.add(new Candidate(List.of(new Part("mowziesmobs:wroughtnaut_chamber","rigid",false)),1,false));
							note("Reviewed wrought chamber template; terrain location and entity declarations are not executed.",true);
						}else if(typeId.equals("mowziesmobs:umvuthana_grove")){
							roots.add(new Candidate(List.of(new Part("mowziesmobs:umvuthana/umvuthi_throne","rigid",false)),1,false));
							note("Throne component only; the terrain-driven grove's random platforms, trees and decorations are not reconstructed.",true);
						}
					}
					if(startPool==null&&roots.isEmpty())note("Template sample only; this structure's code-driven layout cannot be executed in a preview"+(typeId==null?".":" ("+typeId+")."),true);
				}
				// When the JSON names no valid pool, the scanner's detail strings are tried.
				if(startPool==null){startPool=valid(entry.details().get("start_pool"));if(startPool==null)startPool=valid(entry.details().get("resource.start_pool"));}
			}
			// Root candidates come from the start pool; candidates() follows fallbacks only for an
			// empty pool.
			if(startPool!=null){procedural=true;roots.addAll(candidates(startPool,new HashSet<>(),0));note("Bounded jigsaw sample; terrain projection, world height, processors and code callbacks are not executed.",true);}
			else if(roots.isEmpty()){
				// Template route. Ids are gathered in order without duplicates: the entry itself,
				// its "template:" references, and otherwise index templates related to the entry.
				LinkedHashSet<String>ids=new LinkedHashSet<>();
				if(entry.kind().equals("template")||resources.containsKey(path(entry.id(),"structure",".nbt")))ids.add(entry.id());
				// substring(9) strips the nine-character "template:" prefix.
				for(String reference:entry.references())if(reference.startsWith("template:")&&WorldgenScanner.validId(reference.substring(9)))ids.add(reference.substring(9));
				if(ids.isEmpty())for(var item:index)if(item.kind().equals("template")&&item.relatedStructures().contains(entry.id())){ids.add(item.id());if(ids.size()==MAX_VARIANTS)break;}
				for(String id:ids){if(roots.size()==MAX_VARIANTS){note("Template variants limited to 64.",true);break;}roots.add(new Candidate(List.of(new Part(id,"rigid",false)),1,false));}
			}
			variantCount=roots.size();if(roots.isEmpty()){note("No readable template geometry is available in local resources.",true);return;}
			// floorMod wraps any requested variant into range; for example, variant -1 with 3
			// roots gives 2.
			actualVariant=Math.floorMod(requestedVariant,variantCount);
			var rootPiece=piece(roots.get(actualVariant),new Point(0,0,0),0);
			if(rootPiece==null){note("Selected root is empty or unavailable.",false);return;}
			// A plain template that contains jigsaw connectors is expanded as well.
			if(!procedural&&!rootPiece.joints.isEmpty()){procedural=true;note("Template connector sample; structure depth, terrain adaptation and processors are unavailable in this context.",true);}
			// The root goes in at depth 0 with no consumed joint, so all of its connectors are
			// queued.
			place(rootPiece,0,null);
			while(!pending.isEmpty()){
				check();
				// Both limits are checked before each dequeue, so the last placement may push
				// voxels past the block allowance only up to what fits() allowed.
				if(pieces>=MAX_PIECES||voxels.size()>=MAX_ASSEMBLY_BLOCKS){note("Structure sample reached the piece/block allowance.",true);break;}
				var placed=pending.removeFirst();Joint joint=placed.joint;
				// visited.add runs first, so a joint is consumed even when skipped. Connectors
				// with no target or pool, or pointing to the empty pool, are dropped.
				if(!visited.add(joint)||joint.target==null||joint.pool==null||joint.pool.equals("minecraft:empty"))continue;
				// With maxDepth 5, joints on depth-4 pieces still attach depth-5 children; joints
				// on depth-5 pieces stop here.
				if(placed.depth>=maxDepth){note("Jigsaw expansion stopped at the structure/preview depth limit.",true);continue;}
				attach(joint,placed.depth+1);
			}
		}
		/**
		 * Each placement becomes its own single-part candidate at the layout offset with rotation
		 * 0. A template whose dimensions differ from the reviewed ones is skipped. pending.clear()
		 * after each placement discards connectors, so a fixed layout never expands.
		 */
		private void fixed(List<ReviewedStructureLayouts.Placement>layout)throws IOException{
			variantCount=1;actualVariant=0;
			if(layout.size()>40)throw new IOException("Reviewed layout exceeds its fixed-piece allowance");
			note("Reviewed Cataclysm 3.27 fixed template layout; terrain anchors, processors and spawn callbacks are omitted.",true);
			for(var item:layout){
				check();var template=template(item.template());if(template==null)continue;
				if(template.width()!=item.width()||template.height()!=item.height()||template.depth()!=item.depth()){
					note("Reviewed layout signature changed; component omitted: "+item.template(),true);continue;
				}
				var candidate=new Candidate(List.of(new Part(item.template(),"rigid",false,new Point(item.x(),item.y(),item.z()),0)),1,false);
				var piece=piece(candidate,new Point(0,0,0),0);if(piece!=null)place(piece,0,null);pending.clear();
			}
		}
		/**
		 * Tries the pool and its fallback chain, at most 8 pools, none repeated. From each pool it
		 * draws up to 32 candidates by weight without replacement. Each candidate is tried in all
		 * four rotations from a random start, with its joints shuffled. The first collision-free
		 * match is placed. Drawing an empty candidate ends the search silently.
		 */
		private void attach(Joint source,int depth)throws IOException{
			String poolId=source.pool;Set<String>poolVisited=new HashSet<>();
			for(int poolDepth=0;poolId!=null&&poolDepth<8&&poolVisited.add(poolId);poolDepth++){
				var pool=pool(poolId);if(pool==null)break;var choices=new ArrayList<>(pool.candidates);
				for(int sampled=0;!choices.isEmpty()&&sampled<32;sampled++){
					check();int choice=weighted(choices);var candidate=choices.remove(choice);if(candidate.empty)return;
					int firstRotation=random.nextInt(4);
					for(int turn=0;turn<4;turn++){
						int rotation=(firstRotation+turn)&3;var piece=piece(candidate,new Point(0,0,0),rotation);if(piece==null)continue;
						var targets=new ArrayList<>(piece.joints);Collections.shuffle(targets,random);
						for(var target:targets){
							// A target matches when its name equals the source's target, its front
							// is opposite the source front, and, for an aligned source, its top
							// equals the source top.
							if(!Objects.equals(source.target,target.name)||!source.front.opposite().equals(target.front)||source.aligned&&!source.top.equals(target.top))continue;
							// The translation puts the target one step in front of the source.
							// Example: source at (0,0,0) facing east (1,0,0), target at (0,0,3)
							// gives translation (1,0,-3), moving the target to (1,0,0).
							Point translation=source.pos.add(source.front).subtract(target.pos);var moved=move(piece,translation);
							// The moved target joint is passed as consumed, so it is not queued
							// again.
							if(!fits(moved))continue;place(moved,depth,move(target,translation));return;
						}
					}
				}
				// An empty fallback ends the search without a note. Any other fallback is tried
				// next, and running out of pools reaches the note below.
				poolId=pool.fallback;if("minecraft:empty".equals(poolId))return;
			}
			note("Some jigsaw connectors have no compatible, collision-free local piece.",true);
		}
		/**
		 * Draws in [0,total) and subtracts weights in order. With weights 3 and 1, draws 0 to 2
		 * pick index 0 and draw 3 picks index 1. total is positive because pool() drops weights of
		 * zero or less and attach only calls this with a non-empty list.
		 */
		private int weighted(List<Candidate>candidates){long total=0;for(var candidate:candidates)total+=candidate.weight;long draw=random.nextLong(total);for(int i=0;i<candidates.size();i++){draw-=candidates.get(i).weight;if(draw<0)return i;}return candidates.size()-1;}
		/**
		 * Rejects a piece that would push the block total past the allowance, push the combined
		 * extent of placed and new boxes past 512 on any axis, or overlap any placed box. Boxes of
		 * the same piece are not tested against each other.
		 */
		private boolean fits(Piece piece){
			if(piece.cellCount+voxels.size()>MAX_ASSEMBLY_BLOCKS){note("A jigsaw piece exceeds the complete geometry allowance.",true);return false;}
			int minX=Integer.MAX_VALUE,minY=Integer.MAX_VALUE,minZ=Integer.MAX_VALUE,maxX=Integer.MIN_VALUE,maxY=Integer.MIN_VALUE,maxZ=Integer.MIN_VALUE;
			for(var box:boxes){minX=Math.min(minX,box.minX);minY=Math.min(minY,box.minY);minZ=Math.min(minZ,box.minZ);maxX=Math.max(maxX,box.maxX);maxY=Math.max(maxY,box.maxY);maxZ=Math.max(maxZ,box.maxZ);}
			for(var box:piece.boxes){
				minX=Math.min(minX,box.minX);minY=Math.min(minY,box.minY);minZ=Math.min(minZ,box.minZ);maxX=Math.max(maxX,box.maxX);maxY=Math.max(maxY,box.maxY);maxZ=Math.max(maxZ,box.maxZ);
				if(maxX-minX+1>512||maxY-minY+1>512||maxZ-minZ+1>512){note("Jigsaw sample extent limited to 512 blocks.",true);return false;}
				for(var existing:boxes)if(box.intersects(existing))return false;
			}
			return true;
		}
		/**
		 * Assembles a piece at offset and rotation without placing it. Returns null for an empty
		 * candidate, any unreadable template, or a combined cell count over the allowance.
		 */
		private Piece piece(Candidate candidate,Point offset,int rotation)throws IOException{
			if(candidate.empty)return null;List<Fragment>fragments=new ArrayList<>();List<Joint>joints=new ArrayList<>();List<Box>boxes=new ArrayList<>();List<String>ids=new ArrayList<>();int cells=0;
			for(var part:candidate.parts){
				check();var template=template(part.id);if(template==null)return null;
				if(!part.projection.equals("rigid"))note("Terrain-matching projection shown without terrain adaptation.",true);
				if(part.processors)note("Template processors omitted; rendered blocks are the unprocessed declaration.",true);
				// The palette index is the seed modulo the palette count, so one run picks
				// consistently across templates.
				var palette=template.palettes().get(Math.floorMod(seed,template.palettes().size()));
				// The part offset turns with the piece and is then shifted; the part rotation adds
				// to the piece rotation.
				Point partOffset=part.offset.rotate(rotation).add(offset);int partRotation=(rotation+part.rotation)&3;
				// A connector counts only if its state in the chosen palette is a jigsaw block.
				for(var connector:template.connectors().values())if(palette.get(connector.state()).id().equals("minecraft:jigsaw")){var joint=joint(connector,palette.get(connector.state()),partRotation,partOffset);if(joint!=null)joints.add(joint);}
				if((long)cells+template.cellCount()>MAX_ASSEMBLY_BLOCKS){note("Composite complete geometry exceeds its allowance.",true);return null;}
				cells+=template.cellCount();fragments.add(new Fragment(template,palette,partOffset,partRotation));
				// The far corner is rotated too, and min/max normalize the result. Example: width
				// 3, depth 2, one turn: the far corner (2,h-1,1) becomes (-1,h-1,2), giving x
				// -1..0 and z 0..2.
				Point first=partOffset,second=new Point(template.width()-1,template.height()-1,template.depth()-1).rotate(partRotation).add(partOffset);
				boxes.add(new Box(Math.min(first.x,second.x),Math.min(first.y,second.y),Math.min(first.z,second.z),Math.max(first.x,second.x),Math.max(first.y,second.y),Math.max(first.z,second.z)));
				ids.add(part.id);
			}
			return new Piece(List.copyOf(fragments),joints,boxes,ids,cells);
		}
		/**
		 * Codes are issued in first-seen order. A 32,769th distinct oriented state throws, which
		 * aborts the build.
		 */
		private int stateCode(StructureScene.State state,int rotation)throws IOException{
			var key=new OrientedState(state,rotation);Integer existing=stateCodes.get(key);if(existing!=null)return existing;
			if(sceneStates.size()>=32768)throw new IOException("Oriented scene palette allowance exceeded");
			int code=sceneStates.size();stateCodes.put(key,code);sceneStates.add(state);sceneRotations.add(rotation);return code;
		}
		/**
		 * Commits a piece. Pieces and boxes are counted before voxels are written. Any failure
		 * while writing sets geometryIncomplete and rethrows, so finish never publishes the
		 * half-written voxels.
		 */
		private void place(Piece piece,int depth,Joint consumed)throws IOException{
			pieces++;boxes.addAll(piece.boxes);usedTemplates.addAll(piece.templates);
			try{
				for(var fragment:piece.fragments){
					// Per-palette cache of codes: -2 not yet resolved, -1 skip, -3 jigsaw resolved
					// per cell from its final_state.
					int[]localCodes=new int[fragment.palette.size()];Arrays.fill(localCodes,-2);var template=fragment.template;
					for(int index=0;index<template.cellCount();index++){
						if((index&1023)==0)check();int packed=template.positions()[index],localState=template.states()[index];
						int code=localCodes[localState];
						if(code==-2){var state=fragment.palette.get(localState);code=INVISIBLE.contains(state.id())||state.id().equals("minecraft:structure_block")?-1:
							state.id().equals("minecraft:jigsaw")?-3:stateCode(state,fragment.rotation);localCodes[localState]=code;}
						if(code==-1)continue;
						if(code==-3){
							// A jigsaw block becomes its final_state, which is air when absent, so
							// it is usually skipped.
							var connector=template.connectors().get(packed);var state=finalState(connector==null?null:connector.joint().get("final_state"));
							if(INVISIBLE.contains(state.id())||state.id().equals("minecraft:structure_block"))continue;code=stateCode(state,fragment.rotation);
						}
						// Cell positions pack 9 bits per axis: x in bits 0–8, y in bits 9–17, z
						// from bit 18. For example, packed 513 gives x=1, y=1, z=0.
						int x=packed&511,y=(packed>>>9)&511,z=packed>>>18;
						// Same quarter turn as Point.rotate, inlined to avoid allocation per cell.
						switch(fragment.rotation){case 1->{int old=x;x=-z;z=old;}case 2->{x=-x;z=-z;}case 3->{int old=x;x=z;z=-old;}default->{}}
						voxels.put(x+fragment.origin.x,y+fragment.origin.y,z+fragment.origin.z,code);
					}
				}
			}catch(IOException|RuntimeException error){geometryIncomplete=true;throw error;}
			// Remaining joints queue at this piece's depth; the consumed target is left out. The
			// queue holds at most 1024 joints.
			for(var joint:piece.joints) if(!joint.equals(consumed)){if(pending.size()>=1024){note("Jigsaw connector allowance reached.",true);break;}pending.addLast(new PlacedJoint(joint,depth));}
		}
		/**
		 * Pure translation. Templates, palettes and cellCount are reused; only origins, joint
		 * positions and boxes shift.
		 */
		private static Piece move(Piece piece,Point offset){
			var fragments=piece.fragments.stream().map(f->new Fragment(f.template,f.palette,f.origin.add(offset),f.rotation)).toList();
			var joints=piece.joints.stream().map(j->move(j,offset)).toList();var boxes=piece.boxes.stream().map(b->new Box(b.minX+offset.x,b.minY+offset.y,b.minZ+offset.z,b.maxX+offset.x,b.maxY+offset.y,b.maxZ+offset.z)).toList();return new Piece(fragments,joints,boxes,piece.templates,piece.cellCount);
		}
		private static Joint move(Joint joint,Point offset){return new Joint(joint.pos.add(offset),joint.front,joint.top,joint.pool,joint.name,joint.target,joint.aligned);}
		/**
		 * The orientation property, such as "north_up", splits into front and top, defaulting to
		 * north_up. A joint without a valid name is dropped. A null pool or target is kept but
		 * never expands.
		 */
		private Joint joint(StructureTemplateReader.Cell cell,StructureScene.State state,int rotation,Point offset){
			String orientation=state.properties().getOrDefault("orientation","north_up");String[]parsed=orientation.split("_");
			if(parsed.length!=2){note("Unknown jigsaw orientation omitted.",true);return null;}
			Point front=direction(parsed[0]),top=direction(parsed[1]);if(front==null||top==null){note("Unknown jigsaw orientation omitted.",true);return null;}
			String name=valid(cell.joint().get("name")),target=valid(cell.joint().get("target"));if(name==null)return null;
			// With no "joint" property, horizontal fronts are aligned and vertical ones rollable.
			// Otherwise any value but "rollable" means aligned.
			String alignment=cell.joint().get("joint");boolean aligned=alignment==null?front.y==0:!"rollable".equals(alignment);
			return new Joint(new Point(cell.x(),cell.y(),cell.z()).rotate(rotation).add(offset),front.rotate(rotation),top.rotate(rotation),valid(cell.joint().get("pool")),name,target,aligned);
		}
		/**
		 * Unit vectors: north is -Z, south +Z, west -X, east +X; unknown names give null.
		 */
		private static Point direction(String name){return switch(name){case "north"->new Point(0,0,-1);case "south"->new Point(0,0,1);case "west"->new Point(-1,0,0);case "east"->new Point(1,0,0);case "down"->new Point(0,-1,0);case "up"->new Point(0,1,0);default->null;};}
		/**
		 * Parses "id[props]{nbt}". The id ends at the first '[' or, failing that, the first '{'.
		 * For example, "minecraft:chest[facing=east]{…}" gives minecraft:chest with facing=east.
		 * Any NBT part is ignored.
		 */
		private StructureScene.State finalState(String encoded){
			if(encoded==null||encoded.equals("minecraft:air"))return new StructureScene.State("minecraft:air",Map.of());
			int propsStart=encoded.indexOf('['),snbtStart=encoded.indexOf('{');int end=propsStart<0?(snbtStart<0?encoded.length():snbtStart):propsStart;String id=encoded.substring(0,end);
			if(!WorldgenScanner.validId(id)){note("Invalid jigsaw final_state omitted.",true);return new StructureScene.State("minecraft:air",Map.of());}
			Map<String,String>properties=new HashMap<>();
			// An unclosed bracket keeps the id with no properties. Pairs whose key or value fails
			// the character patterns are dropped silently.
			if(propsStart>=0){int close=encoded.indexOf(']',propsStart);if(close<0){note("Invalid jigsaw final_state properties omitted.",true);return new StructureScene.State(id,Map.of());}for(String property:encoded.substring(propsStart+1,close).split(",")){String[]pair=property.split("=",2);if(pair.length==2&&pair[0].matches("[a-z0-9_]{1,128}")&&pair[1].matches("[a-z0-9_.-]{1,128}"))properties.put(pair[0],pair[1]);}}
			return new StructureScene.State(id,properties);
		}
		/**
		 * Follows the fallback only when a pool has no candidates. path stops cycles, and depth
		 * above 8 returns nothing.
		 */
		private List<Candidate>candidates(String id,Set<String>path,int depth)throws IOException{
			check();if(id==null||id.equals("minecraft:empty")||depth>8||!path.add(id))return List.of();
			var pool=pool(id);if(pool==null)return List.of();List<Candidate>result=new ArrayList<>(pool.candidates);
			if(pool.fallback!=null&&!pool.fallback.equals("minecraft:empty")&&result.isEmpty())result.addAll(candidates(pool.fallback,path,depth+1));
			return result;
		}
		/**
		 * Results, including null, are cached per id. Elements are capped at 64. Weight defaults
		 * to 1 and must lie in 1..1,000,000. Empty elements are kept as part-less candidates;
		 * unsupported ones are dropped.
		 */
		private Pool pool(String id)throws IOException{
			if(pools.containsKey(id))return pools.get(id);var json=json(path(id,"worldgen/template_pool",".json"),true);if(json==null){pools.put(id,null);return null;}
			List<Candidate>candidates=new ArrayList<>();
			if(json.get("elements") instanceof JsonArray elements)for(JsonElement value:elements){
				if(candidates.size()==64){note("Pool candidates limited to 64.",true);break;}
				if(!(value instanceof JsonObject object))continue;int weight=1;try{if(object.get("weight")!=null)weight=object.get("weight").getAsInt();}catch(RuntimeException ignored){note("Invalid pool weight omitted.",true);continue;}
				if(weight<=0||weight>1_000_000){note("Pool weight outside preview allowance.",true);continue;}
				// Only a direct element object is checked for the empty element type.
				var element=object.get("element");List<Part>parts=new ArrayList<>();boolean empty=element instanceof JsonObject direct&&"minecraft:empty_pool_element".equals(text(direct.get("element_type")));
				if(empty||parts(element,parts,0))candidates.add(new Candidate(List.copyOf(parts),weight,empty));
			}
			var pool=new Pool(List.copyOf(candidates),id(json.get("fallback")));pools.put(id,pool);return pool;
		}
		/**
		 * Appends parts for single elements and recurses into list elements, skipping empty
		 * children. Returns false for unsupported input. The size check on entry keeps output at
		 * no more than 16 parts.
		 */
		private boolean parts(JsonElement element,List<Part>output,int depth){
			if(depth>8||output.size()>=16||!(element instanceof JsonObject object)){note("Unsupported or excessive composite pool element.",true);return false;}
			String type=text(object.get("element_type"));
			if(!"minecraft:single_pool_element".equals(type)&&!"minecraft:legacy_single_pool_element".equals(type)&&!"mowziesmobs:mowzie_element".equals(type)&&!"eternal_starlight:single_pool".equals(type)&&!"illagerinvasion:single_pool_element".equals(type)){
				// ok&= rejects the whole list if one child fails, while later children are still
				// parsed and noted.
				if("minecraft:list_pool_element".equals(type)&&object.get("elements") instanceof JsonArray list){String projection=text(object.get("projection"));if(projection!=null&&!projection.equals("rigid"))note("Composite terrain projection shown without terrain adaptation.",true);boolean ok=true;for(var child:list){if(child instanceof JsonObject childObject&&"minecraft:empty_pool_element".equals(text(childObject.get("element_type"))))continue;ok&=parts(child,output,depth+1);}return ok&&!output.isEmpty();}
				note("Pool element is not previewable without executing feature or MOD code: "+safe(type),true);return false;
			}
			if("eternal_starlight:single_pool".equals(type)){
				// Numbers are stored as strings by jsonValue, so a numeric 0 also passes this text
				// comparison.
				if(!"0".equals(text(object.get("ground_level_delta")))){note("Eternal Starlight template omitted: only explicit ground_level_delta=0 is reviewed.",true);return false;}
				note("Reviewed Eternal Starlight template geometry; terrain, processors and placement callbacks are omitted.",true);
			}
			if("illagerinvasion:single_pool_element".equals(type))note("Reviewed Illager Invasion template geometry; liquid placement rules and processors are omitted.",true);
			String id=id(object.get("location"));if(id==null){note("Inline or missing template declaration is unavailable.",true);return false;}
			if(id.equals("minecraft:empty"))return false;if(type.equals("mowziesmobs:mowzie_element"))note("Mowzie template geometry only; custom bounds, path conditions and processors are not executed.",true);String projection=text(object.get("projection"));var processor=object.get("processors");
			// Processors count as present unless absent, JSON null, "minecraft:empty", an empty
			// array, or an object whose "processors" array is empty.
			boolean processors=processor!=null&&!processor.isJsonNull()&&!(processor instanceof JsonPrimitive primitive&&"minecraft:empty".equals(primitive.getAsString()))&&!(processor instanceof JsonArray array&&array.isEmpty())&&!(processor instanceof JsonObject wrapper&&wrapper.get("processors") instanceof JsonArray nested&&nested.isEmpty());
			output.add(new Part(id,projection==null?"rigid":projection,processors));return true;
		}
		/**
		 * Cached per id, failures as null. The reader's callback totals expanded NBT bytes across
		 * the task and aborts beyond 128 MiB through AssemblyAbortException. That exception is
		 * wrapped unchecked so it escapes the IOException catch below and reaches build.
		 */
		private StructureTemplateReader.Template template(String id)throws IOException{
			if(templates.containsKey(id))return templates.get(id);
			byte[]raw=read(path(id,"structure",".nbt"),true);if(raw==null){templates.put(id,null);return null;}
			try{var parsed=StructureTemplateReader.read(raw,cancelled,deadline,count->{retainedNbtBytes+=count;if(retainedNbtBytes>128*1024*1024)throw new UncheckedIOException(new AssemblyAbortException("Combined expanded template allowance reached"));});
				long parsedBytes=parsed.retainedBytes();
				// Evicts least recently used templates until retained cells fit the block
				// allowance and retained bytes fit 32 MiB. Evicted null entries are removed too.
				while(((long)retainedCells+parsed.cellCount()>MAX_ASSEMBLY_BLOCKS||retainedTemplateBytes+parsedBytes>32L*1024*1024)&&!templates.isEmpty()){Iterator<StructureTemplateReader.Template>iterator=templates.values().iterator();var old=iterator.next();iterator.remove();if(old!=null){retainedCells-=old.cellCount();retainedTemplateBytes-=old.retainedBytes();}}
				// A template over 32 MiB by itself is returned but not cached, so a later request
				// reads it again.
				if(parsedBytes<=32L*1024*1024){retainedCells+=parsed.cellCount();retainedTemplateBytes+=parsedBytes;templates.put(id,parsed);}
				// Cancellation is rethrown. Other read errors become a note and a cached null.
				return parsed;
			}catch(InterruptedIOException error){throw error;}catch(IOException error){note("Template "+id+" unavailable: "+safe(error.getMessage()),true);templates.put(id,null);return null;}
		}
		private JsonObject json(String path,boolean required)throws IOException{
			byte[]raw=read(path,required);if(raw==null)return null;
			// The reader is lenient, but jsonValue builds the tree itself with stricter rules. The
			// file must hold exactly one object and nothing after it.
			try(var reader=new JsonReader(new StringReader(new String(raw,StandardCharsets.UTF_8)))){reader.setLenient(true);var value=jsonValue(reader,0);if(reader.peek()!=JsonToken.END_DOCUMENT||!(value instanceof JsonObject object))throw new IOException("Expected one JSON object");return object;}
		}
		/**
		 * Enforces depth 64, the shared node budget, keys up to 1024 characters with no
		 * duplicates, and values up to 4096 characters. Numbers are read as string primitives;
		 * getAsInt parses them later.
		 */
		private JsonElement jsonValue(JsonReader reader,int depth)throws IOException{check();if(depth>64||--jsonNodes<0)throw new IOException("JSON depth/node allowance exceeded");return switch(reader.peek()){case BEGIN_OBJECT->{reader.beginObject();var object=new JsonObject();while(reader.hasNext()){String key=reader.nextName();if(key.length()>1024||object.has(key))throw new IOException("Duplicate/oversized JSON key");object.add(key,jsonValue(reader,depth+1));}reader.endObject();yield object;}case BEGIN_ARRAY->{reader.beginArray();var array=new JsonArray();while(reader.hasNext())array.add(jsonValue(reader,depth+1));reader.endArray();yield array;}case STRING,NUMBER->{String value=reader.nextString();if(value.length()>4096)throw new IOException("Oversized JSON value");yield new JsonPrimitive(value);}case BOOLEAN->new JsonPrimitive(reader.nextBoolean());case NULL->{reader.nextNull();yield JsonNull.INSTANCE;}default->throw new IOException("Unexpected JSON token");};}
		private byte[]read(String path,boolean required)throws IOException{
			// A missing path returns null, with a note only when required. A task may read at most
			// 64 files.
			check();var resource=resources.get(path);if(resource==null){if(required)note("Local declaration unavailable: "+safe(path),true);return null;}if(++reads>MAX_READS||bytes>=32*1024*1024)throw new IOException("Resource read allowance reached");
			try(InputStream input=resource.opener().open();var output=new ByteArrayOutputStream()){
				byte[]chunk=new byte[16*1024];int count;
				// Each file may hold at most 8 MiB for .nbt or 4 MiB otherwise, and all files
				// together at most 32 MiB.
				while((count=input.read(chunk))!=-1){check();bytes+=count;int limit=path.endsWith(".nbt")?8*1024*1024:4*1024*1024;if(output.size()+count>limit||bytes>32*1024*1024)throw new IOException("Resource byte allowance exceeded");output.write(chunk,0,count);}
				return output.toByteArray();
			}
		}
		/**
		 * Both conditions throw InterruptedIOException, which template() rethrows and
		 * assemblyAborted recognizes.
		 */
		private void check()throws IOException{if(cancelled.getAsBoolean()||Thread.currentThread().isInterrupted())throw new InterruptedIOException("Preview cancelled");if(System.nanoTime()>deadline)throw new InterruptedIOException("Preview time allowance reached");}
		/**
		 * Keeps the first 32 distinct notes; later ones still set partial.
		 */
		private void note(String value,boolean isPartial){if(notes.size()<32)notes.add(value);partial|=isPartial;}
		/**
		 * Any failure while packing yields an empty 1×1×1 scene marked partial.
		 */
		StructureScene finish(){
			try{return finishChecked();}catch(IOException|RuntimeException error){
				note("Scene not published: "+safe(error.getMessage()),true);
				return new StructureScene(List.of(),1,1,1,actualVariant,variantCount,seed,List.copyOf(usedTemplates),List.copyOf(notes),true,procedural);
			}
		}
		private StructureScene finishChecked()throws IOException{
			check();
			if(geometryIncomplete){
				note("Complete geometry was interrupted; a partial floor prefix is not published.",true);
				return new StructureScene(List.of(),1,1,1,actualVariant,variantCount,seed,List.copyOf(usedTemplates),List.copyOf(notes),true,procedural);
			}
			// No boxes means nothing was placed; the empty scene is partial only if a note said
			// so.
			if(boxes.isEmpty())return new StructureScene(List.of(),1,1,1,actualVariant,variantCount,seed,List.copyOf(usedTemplates),List.copyOf(notes),partial,procedural);
			int minX=Integer.MAX_VALUE,minY=Integer.MAX_VALUE,minZ=Integer.MAX_VALUE,maxX=Integer.MIN_VALUE,maxY=Integer.MIN_VALUE,maxZ=Integer.MIN_VALUE;
			for(var box:boxes){minX=Math.min(minX,box.minX);minY=Math.min(minY,box.minY);minZ=Math.min(minZ,box.minZ);maxX=Math.max(maxX,box.maxX);maxY=Math.max(maxY,box.maxY);maxZ=Math.max(maxZ,box.maxZ);}
			// Fixed layouts skip fits(), so the 512-block extent is checked again here.
			if(maxX-minX+1>512||maxY-minY+1>512||maxZ-minZ+1>512){note("Complete geometry exceeds bounded scene dimensions.",true);return new StructureScene(List.of(),1,1,1,actualVariant,variantCount,seed,List.copyOf(usedTemplates),List.copyOf(notes),true,procedural);}
			int[]positions=new int[voxels.size()],states=new int[voxels.size()];int[]next={0};int originX=minX,originY=minY,originZ=minZ;
			// Repacks relative to the minimum corner in the same 9-bit layout. The extent check
			// keeps every axis within 0..511. check runs once per 4096 voxels.
			voxels.forEach((x,y,z,state)->{int index=next[0]++;if((index&4095)==0)check();positions[index]=(x-originX)|((y-originY)<<9)|((z-originZ)<<18);states[index]=state;});
			check();var blocks=StructureScene.compactBlocks(positions,states,sceneStates,sceneRotations);
			check();return new StructureScene(blocks,maxX-minX+1,maxY-minY+1,maxZ-minZ+1,actualVariant,variantCount,seed,List.copyOf(usedTemplates),List.copyOf(notes),partial,procedural);
		}
	}
	/**
	 * Example: "ns:a/b" with "structure" and ".nbt" gives "data/ns/structure/a/b.nbt". An invalid
	 * id gives a path that never matches, since the constructor keeps only paths under data/.
	 */
	private static String path(String id,String folder,String suffix){if(!WorldgenScanner.validId(id))return"";int separator=id.indexOf(':');return"data/"+id.substring(0,separator)+"/"+folder+"/"+id.substring(separator+1)+suffix;}
	/**
	 * Returns only string primitives, which includes numbers, since jsonValue stores them as
	 * strings.
	 */
	private static String text(JsonElement element){return element instanceof JsonPrimitive primitive&&primitive.isString()?primitive.getAsString():null;}
	private static String id(JsonElement element){return valid(text(element));}
	private static String valid(String text){return WorldgenScanner.validId(text)?text:null;}
}
