// The stand-in game: a single-player world (server and client level in one process) with one op player,
// driven by console lines. It stands in for Minecraft's client and integrated server and draws nothing:
// what the player would see is printed.
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Builds a server level and a client level side by side, then ties their two players together
 * through payload contexts, each of which hands work to the other side's player and main-thread
 * executor. Console lines then run as commands, block edits, ticks or frames until quit, and the
 * server's block map is written back to the world folder.
 */
public class StandInGame {
    private static final String BLOCKS_FILE = "standin_blocks.txt";

    private final Path worldDir;
    private final IntegratedServer server;
    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;
    private final LocalPlayer player;

    /** multiplayer：客户端没有单人服务器，只通过网络包与服务器交流 */
    public StandInGame(Path worldDir, boolean multiplayer) throws IOException, ReflectiveOperationException {
        ModLoader.load(Dist.CLIENT);
        this.worldDir = worldDir;
        Files.createDirectories(worldDir);
        server = new IntegratedServer(worldDir);
        ServerLifecycleHooks.setCurrentServer(server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        Map<BlockPos, BlockState> saved = loadBlocks();
        saved.forEach(server.overworld()::loadBlock);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));

        minecraft = new Minecraft(multiplayer ? null : server);
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD);
        serverPlayer = new ServerPlayer("Player", server.overworld(), 2,
                new ServerGamePacketListenerImpl(new PayloadContext(() -> minecraft.player, minecraft::execute)));
        player = new LocalPlayer("Player", clientLevel,
                new ClientPacketListener(new PayloadContext(() -> serverPlayer, server::execute)));
        server.getPlayerList().getPlayers().add(serverPlayer);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
        minecraft.level = clientLevel;
        minecraft.player = player;
        saved.forEach(clientLevel::loadBlock);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }


    public IntegratedServer server() {
        return server;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** 执行一行控制台输入 */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(serverPlayer.createCommandSourceStack(), line);
        } else if (words[0].equals("place") && words.length == 5) {
            place(words[1], pos(words, 2));
        } else if (words[0].equals("use") && (words.length == 4 || words.length == 5)) {
            use(pos(words, 1), words.length == 5 && words[4].equals("shift"));
        } else if (words[0].equals("break") && words.length == 4) {
            destroy(pos(words, 1));
        } else if (words[0].equals("tick") && words.length <= 2) {
            int count = words.length == 2 ? Integer.parseInt(words[1]) : 1;
            for (int i = 0; i < count; i++) {
                tick();
            }
        } else if (words[0].equals("frame") && words.length == 1) {
            renderFrame();
            FrameRecord.print(Console.out());
        } else if (!line.isBlank()) {
            Console.out().println("[game] unknown input: " + line
                    + " (use /<command>, place <block> x y z, use x y z [shift], break x y z, tick [n], frame, quit)");
        }
    }

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private void place(String id, BlockPos pos) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        Block block = key == null ? null : BuiltInRegistries.BLOCK.get(key);
        if (block == null) {
            Console.out().println("[game] unknown block: " + id);
            return;
        }
        // Both levels are written directly here, whereas in Minecraft the client learns of a
        // server-side block change from an update packet.
        minecraft.level.setBlock(pos, block.defaultBlockState(), 11);
        server.overworld().setBlock(pos, block.defaultBlockState(), 11);
    }

    /** 右键：先客户端，再服务端，与游戏调用 useWithoutItem 的顺序相同 */
    private void use(BlockPos pos, boolean shift) {
        player.setShiftKeyDown(shift);
        serverPlayer.setShiftKeyDown(shift);
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), Direction.UP, pos, false);
        minecraft.level.getBlockState(pos).useWithoutItem(minecraft.level, player, hit);
        server.overworld().getBlockState(pos).useWithoutItem(server.overworld(), serverPlayer, hit);
    }

    private void destroy(BlockPos pos) {
        minecraft.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 11);
        ServerLevel level = server.overworld();
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (level.removeBlock(pos, false)) {
            state.getBlock().playerDestroy(level, serverPlayer, pos, state, blockEntity, ItemStack.EMPTY);
        }
    }

    /** 一个游戏刻：服务端 tick 与排队任务，客户端处理网络包与 tick，再渲染一帧 */
    public void tick() {
        server.tickServer();
        server.runAllTasks();
        minecraft.runAllTasks();
        minecraft.level.tickBlockEntities();
        // Unlike Minecraft, which renders frames independently of the game tick, each tick here
        // ends in exactly one frame.
        renderFrame();
    }

    public void renderFrame() {
        FrameRecord.clear();
        // Unlike Minecraft, where the camera follows the player's eyes, every frame here is
        // rendered from a fixed point at eye height above the origin.
        Camera camera = new Camera(new Vec3(0, 1.62, 0));
        for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS,
                RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, RenderLevelStageEvent.Stage.AFTER_LEVEL)) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, camera));
        }
        BlockEntityRenderers.renderAll(minecraft.level, 0f);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics()));
    }

    /** 关闭服务器：服务端停止事件，然后保存世界 */
    public void stop() throws IOException {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        List<String> lines = new ArrayList<>();
        server.overworld().blocks().forEach((pos, state) -> lines.add(BuiltInRegistries.BLOCK.getKey(state.getBlock())
                + " " + pos.getX() + " " + pos.getY() + " " + pos.getZ()));
        // The world is stored as one text line per entry of the level's block map (block id, then
        // x y z), not in Minecraft's region files. Only the block is kept, so on loading each
        // position gets its block's default state.
        Files.write(worldDir.resolve(BLOCKS_FILE), lines, StandardCharsets.UTF_8);
        ServerLifecycleHooks.setCurrentServer(null);
        Console.out().println("[game] saved the world to " + worldDir);
    }

    private Map<BlockPos, BlockState> loadBlocks() throws IOException {
        Map<BlockPos, BlockState> blocks = new java.util.LinkedHashMap<>();
        Path file = worldDir.resolve(BLOCKS_FILE);
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] words = line.split(" ");
                Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(words[0]));
                blocks.put(pos(words, 1), block.defaultBlockState());
            }
        }
        return blocks;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StandInGame <world folder> [--multiplayer]");
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Console.setOut(out);
        StandInGame game = new StandInGame(Path.of(args[0]), args.length > 1 && args[1].equals("--multiplayer"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            try {
                game.run(line.trim());
            } catch (RuntimeException e) {
                out.println("[game] error: " + e);
                e.printStackTrace();
            }
        }
        game.stop();
    }
}
