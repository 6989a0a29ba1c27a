/*
 * Wraps a StandInGame and points Console output into one in-memory buffer, so that each action's
 * output can be returned as a string. Each of run, capture and stop clears the buffer first, so
 * its result holds only output produced during that call.
 */
package com.dramerio.iems;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import standin.Console;
import standin.StandInGame;

/**
 * 测试用：在替身游戏中按控制台输入操作，返回玩家看到的输出
 */
public final class TestGame {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    public final StandInGame game;

    private TestGame(Path world, boolean multiplayer) throws Exception {
        // Output is redirected before the game is built, so output from startup also lands in the
        // buffer. Autoflush makes printed text visible to toString at once.
        Console.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        game = new StandInGame(world, multiplayer);
    }

    public static TestGame start(Path world) throws Exception {
        return new TestGame(world, false);
    }

    public static TestGame startMultiplayer(Path world) throws Exception {
        return new TestGame(world, true);
    }

    /** 依次执行各行，返回这些行产生的输出 */
    public String run(String... lines) {
        return capture(() -> {
            for (String line : lines) {
                game.run(line);
            }
        });
    }

    /** 返回一段操作期间玩家看到的输出 */
    public String capture(Runnable action) {
        // Clearing first drops the output of earlier calls.
        out.reset();
        action.run();
        return out.toString(StandardCharsets.UTF_8);
    }

    public String stop() throws Exception {
        out.reset();
        game.stop();
        return out.toString(StandardCharsets.UTF_8);
    }
}
