function main(a, b) {
    return a + "-" + b;
}
