package game;

public class Shop {
}
