package soldaren;

public final class R {
    private R() {}
}
