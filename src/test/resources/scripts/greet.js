function main(name, greeting, mark) {
    return (greeting || "Hello") + ", " + name + (mark || "");
}
