/*
 * Runs a command line through /bin/sh with stderr merged into stdout and hands each output line to
 * a handler, waiting for the process to end. The StringBuilder overload wraps the handler form,
 * which then calls the full form with no extra environment. IO failures come back unchecked, and
 * an interrupt comes back as IllegalStateException with the thread's interrupt flag set again.
 */
package com.brirolor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * 通过系统shell执行命令行, stderr并入stdout, 等待命令结束
 */
public final class ExecCmd {

	private ExecCmd() {
	}

	/**
	 * 控制台输出处理
	 */
	public interface IHandleScrmsg {
		/**
		 * @return false时不再接收后续输出
		 */
		boolean handle(String msg);
	}

	/**
	 * 执行命令, 每行输出加换行追加到out
	 */
	public static void exec2(String cmd, final StringBuilder out) {
		// Adapter that appends every line with a newline and never asks to stop.
		exec2(cmd, new IHandleScrmsg() {
			@Override
			public boolean handle(String msg) {
				out.append(msg).append('\n');
				return true;
			}
		});
	}

	public static void exec2(String cmd, IHandleScrmsg h) {
		exec2(cmd, h, null);
	}

	/**
	 * 执行命令, 每行输出交给h
	 *
	 * @param env 追加的环境变量, 可为null
	 */
	public static void exec2(String cmd, IHandleScrmsg h, Map<String, String> env) {
		// Passing the command to sh -c allows quoting, pipes and redirection inside cmd.
		ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", cmd).redirectErrorStream(true);
		if (env != null) {
			pb.environment().putAll(env);
		}
		try {
			Process p = pb.start();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				boolean more = true;
				String line;
				// Reading goes on after the handler returns false, so the pipe is still drained
				// and the child does not stall on a full buffer.
				while ((line = r.readLine()) != null) {
					if (more) {
						more = h.handle(line);
					}
				}
			}
			// Only called after end of stream, so the process has closed its output first.
			p.waitFor();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that waitFor cleared, so callers can still see it.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}
}
