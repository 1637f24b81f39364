/*
 * Runtime-retained field marker; toJson skips any field carrying it.
 */
package kr.peldezo.base.android

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude
