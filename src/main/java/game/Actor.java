package game;

public abstract class Actor {
}
