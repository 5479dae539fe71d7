package com.evrovex.screensync.demo.doodle.view;

/**
 * 涂鸦画板
 */
public interface IDoodle {
}
