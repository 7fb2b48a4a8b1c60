package com.elvovia.oemad;

/**
 * A wrapper that can hold a value of either one of the two types.
 * Reading the value requires asking whether it is of LEFT type ({@link #isLeft()}).
 *
 * @param <S> The value type when it is of LEFT type
 * @param <T> The value type when it is of RIGHT type
 */
final class Either<S, T> {
    final S left;
    final T right;

    private Either(final S left, final T right) {
        this.left = left;
        this.right = right;
    }

    static <S, T> Either<S, T> ofLeft(final S left) {
        return new Either<>(left, null);
    }

    static <S, T> Either<S, T> ofRight(final T right) {
        return new Either<>(null, right);
    }

    final boolean isLeft() {
        return left != null;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Either<?, ?> either = (Either<?, ?>) o;

        if (left != null ? !left.equals(either.left) : either.left != null) return false;
        return right != null ? right.equals(either.right) : either.right == null;
    }

    @Override
    public final int hashCode() {
        int result = left != null ? left.hashCode() : 0;
        result = 31 * result + (right != null ? right.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "Either{" +
                "left=" + left +
                ", right=" + right +
                '}';
    }
}
